/*
 * Keeps a per-server local table of custom privileges in step with the server and answers
 * privilege lookups from that table. syncCustomObjectPrivileges first asks needSync, which either
 * chooses a full download outright (fallback mode from config) or fetches a per-coID hash list and
 * compares it with the list stored in config. When anything differs, or the server has no local
 * rows, a full request is sent and SyncFinishListener writes the privileges, then stores the new
 * hash list. The hash JSON is handed from needSync to the listener through
 * lastPrivilegesUpdatesResponse, so needSync must run right before each listener is built.
 */
package com.lanberix.streamline.co.providers;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomPrivilege;
import com.lanberix.streamline.co_core.ext.COIDHashResponse;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.UpdateResourcesProviderImpl;
import com.lanberix.streamline.core.db.CustomResourceUserDependencyDaoImpl;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.Converter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Global
public class CustomPrivilegeProviderImpl extends UpdateResourcesProviderImpl
        implements CustomObjectPrivilegeProvider {

    /**
     * Config flag read only when the sync digit is 2; true allows the hash-based mechanism.
     */
    private static final String KEY_CO_META_CACHE = "settingCoMetaCache";
    /**
     * Config int whose last decimal digit selects the sync mechanism in needUseOldSyncMechanism.
     */
    private static final String KEY_CO_SYNC = "co_sync";
    /**
     * Joined with the server name by getStoredUpdatesKey, so each server keeps its own stored hash
     * list.
     */
    private static final String KEY_STORED_UPDATES_PREFIX = "stored_co_privileges_updates";
    /**
     * getDao reads through dbManager; configProvider holds the sync settings and the stored hash
     * lists.
     */
    protected DBManager dbManager = DependencyInjector.getInstance(DBManagerImpl.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    /**
     * Last hash response per server, as JSON. needSync fills it, and syncCustomObjectPrivileges
     * passes it to the full request's listener, which stores it once the download is written.
     */
    private Map<String, String> lastPrivilegesUpdatesResponse = new HashMap<String, String>(3);

    public CustomPrivilegeProviderImpl() {
        super(CustomPrivilegeProviderImpl.class);
    }

    @Override
    public void syncCustomObjectPrivileges(String server) throws StatusException {
        // When needSync returns false, nothing is sent and needSync has already reported
        // SYNC_COMPLETED. When it throws, the exception propagates after WAITING_FOR_SYNC was
        // reported.
        if (needSync(server)) {
            RequestTransmissionHolder requestTransmissionHolder = networkManager.getRequestBuilder(server)
                    .setCommand(NetCommands.CO_PRIVILEGES)
                    .setResponseType(CustomPrivilege[].class)
                    .build();
            SyncFinishListener syncFinishListener = new SyncFinishListener(server);
            // Null after a fallback or a null hash response, in which case the listener stores no
            // hashes.
            syncFinishListener.updatesResponse = lastPrivilegesUpdatesResponse.get(server);
            // Registered for both callbacks so RUNNING reports progress and completion writes the
            // data.
            requestTransmissionHolder.addStateChangedListener(syncFinishListener);
            requestTransmissionHolder.addTransmissionFinishedListener(syncFinishListener);
            // This method returns without the result; the listener writes the rows and the final
            // status.
            sendRequest(requestTransmissionHolder);
        }
    }

    /**
     * For example, server "srv1" gives "stored_co_privileges_updates_srv1".
     */
    private String getStoredUpdatesKey(String server) {
        return String.format("%s_%s", KEY_STORED_UPDATES_PREFIX, server);
    }

    /**
     * Returns true when a full download is needed and false when the stored hashes match and local
     * rows exist.
     */
    protected boolean needSync(String server) throws StatusException {
        // Cleared first so a hash list from an earlier call can never be stored after a fallback
        // or a null response.
        lastPrivilegesUpdatesResponse.put(server, null);

        // The old mechanism always performs a full sync
        boolean needFallback = needUseOldSyncMechanism();
        if (needFallback) {
            return true;
        } else {
            // In fallback mode no status is set here; the listener reports SYNC_IN_PROGRESS once
            // the full request runs.
            notifyStatusChanged(server, Resource.CO_PRIVILEGES, SyncStatus.SYNC_IN_PROGRESS);
        }

        String storedUpdatesString = configProvider.getStringBy(getStoredUpdatesKey(server));
        RequestTransmissionHolder requestTransmissionHolder = networkManager.getRequestBuilder(server)
                .setCommand(NetCommands.CO_PRIVILEGES_UPDATES)
                .setResponseType(COIDHashResponse[].class)
                .build();
        COIDHashResponse[] response;
        try {
            // Blocking call. On failure the status goes back to WAITING_FOR_SYNC before
            // rethrowing, so it does not stay in progress.
            response = (COIDHashResponse[]) networkManager.execute(requestTransmissionHolder);
        } catch (StatusException e) {
            notifyStatusChanged(server, Resource.CO_PRIVILEGES, SyncStatus.WAITING_FOR_SYNC);
            throw e;
        }
        if (response == null) {
            // Fallback to the old mechanism if there is no response on this request
            return true;
        }
        List<COIDHashResponse> newCoHashList = Arrays.asList(response);
        List<COIDHashResponse> storedCoHashList;
        if (TextUtils.isEmpty(storedUpdatesString)) {
            // There are no stored hashes yet
            storedCoHashList = Collections.emptyList();
        } else {
            storedCoHashList = Arrays.asList(Converter.fromJSON(COIDHashResponse[].class, storedUpdatesString));
        }
        // Recorded before the comparisons, so every path below that returns true hands these
        // hashes to the listener.
        lastPrivilegesUpdatesResponse.put(server, Converter.toJSON(response));
        // For example, 5 new entries against 4 stored ones triggers a full sync without checking
        // hashes.
        if (newCoHashList.size() != storedCoHashList.size()) {
            // different updates count
            return true;
        }
        // Every new entry needs a stored entry with the same coID and an equal non-null hash; a
        // null stored hash counts as changed.
        for (COIDHashResponse newCoIdHash : newCoHashList) {
            COIDHashResponse storedCoIdHash = CollectionUtils.find(storedCoHashList, COPredicates.coidHashResponseByCOId(newCoIdHash.coID));
            if (storedCoIdHash == null || storedCoIdHash.hash == null || !storedCoIdHash.hash.equals(newCoIdHash.hash)) {
                return true;
            }
        }
        // Privileges are up to date, but we don't have a first sync:
        CustomResourceUserDependencyDaoImpl<CustomPrivilege> customPrivilegeDao = getDao();
        // Matching hashes with zero rows for this server still means nothing has been downloaded
        // yet.
        if (customPrivilegeDao.countOf(server) <= 0) {
            return true;
        }
        notifyStatusChanged(server, Resource.CO_PRIVILEGES, SyncStatus.SYNC_COMPLETED);
        return false;
    }

    /**
     * Returns true for the full-download mechanism. Digit 1 allows the hash mechanism; digit 2
     * allows it only with the meta cache flag set. Any other digit, including 0, forces a full
     * download. For example, 12 gives digit 2, while -1 stays -1 under % and falls to default.
     */
    private boolean needUseOldSyncMechanism() {
        int serverSigForCO = configProvider.getIntBy(KEY_CO_SYNC);

        // Get the last digit of the server sig for CO:
        serverSigForCO %= 10;
        switch (serverSigForCO) {
            case 1:
                // CO update support on server side: we can use the new mechanism of getting updates:
                return false;
            case 2:
                // The new mechanism is used only when the meta cache is enabled
                return !configProvider.getBoolBy(KEY_CO_META_CACHE);
            default:
            case 0:
                return true;
        }
    }

    /**
     * Uses the first matching row's level; no rows or an SQLException both give NONE.
     */
    @Override
    public PrivilegeLevel getPrivilegeForCO(String server, int coID) {
        try {
            List<CustomPrivilege> privilegeList = getDao().queryForEq("server", server, "co_id", coID);
            if (privilegeList.isEmpty()) {
                return PrivilegeLevel.NONE;
            } else {
                return privilegeList.get(0).level;
            }
        } catch (SQLException e) {
            log.toError(e);
        }
        return PrivilegeLevel.NONE;
    }

    @Override
    public List<CustomPrivilege> getAll(String host) {
        try {
            return getDao().queryForAll(host);
        } catch (SQLException e) {
            log.toError(e);
        }
        return Collections.emptyList();
    }

    @Override
    public void saveToDB(String host, CustomPrivilege customPrivilege) {
        CustomResourceUserDependencyDaoImpl<CustomPrivilege> dao = getDao();
        try {
            dao.createOrUpdate(host, customPrivilege.getCoID(), customPrivilege);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    protected CustomResourceUserDependencyDaoImpl<CustomPrivilege> getDao() {
        // Unchecked cast; relies on dbManager returning this DAO type for CustomPrivilege.
        return (CustomResourceUserDependencyDaoImpl<CustomPrivilege>) dbManager.getDao(CustomPrivilege.class);
    }

    /**
     * One instance per full request, bound to its server and the hash JSON captured for it.
     */
    protected class SyncFinishListener implements Transmission.TransmissionFinishedListener, Transmission.TransmissionStateListener {

        String server;
        /**
         * Hash JSON from needSync; when null or empty the listener leaves the stored hashes
         * untouched.
         */
        String updatesResponse;

        SyncFinishListener(String server) {
            this.server = server;
        }

        /**
         * Writes every privilege, then stores the hash list. An SQLException skips storing the
         * hashes, so the next needSync sees a mismatch, but SYNC_COMPLETED is reported either way.
         */
        @Override
        public void completed(Object transmissionResponse) {
            CustomPrivilege[] privileges = (CustomPrivilege[]) transmissionResponse;
            CustomResourceUserDependencyDaoImpl<CustomPrivilege> dao = getDao();
            try {
                for (CustomPrivilege privilege : privileges) {
                    dao.createOrUpdate(server, privilege.getCoID(), privilege);
                }
                if (!TextUtils.isEmpty(updatesResponse)) {
                    configProvider.putString(getStoredUpdatesKey(server), updatesResponse);
                }
            } catch (SQLException e) {
                log.toError(e);
            }

            notifyStatusChanged(server, Resource.CO_PRIVILEGES, SyncStatus.SYNC_COMPLETED);
        }

        @Override
        public void interrupted(StatusException e) {
            log.toError(e);
            notifyStatusChanged(server, Resource.CO_PRIVILEGES, SyncStatus.WAITING_FOR_SYNC);
        }

        @Override
        public void stateChanged(Transmission.State state) {
            // Only RUNNING is reported; other states are left to completed and interrupted.
            if (state == Transmission.State.RUNNING) {
                notifyStatusChanged(server, Resource.CO_PRIVILEGES, SyncStatus.SYNC_IN_PROGRESS);
            }
        }

        @Override
        public void percentCompletedChanged(int percent) {
            // Do nothing.
        }
    }

}
