/*
 * Keeps each server's global actions in the local database under one shared co_id and refreshes
 * them only when the server reports a changed hash. syncGlobalActions first calls needSync, which
 * fetches the server's hash synchronously and compares it with the stored one. Only if a download
 * is needed does it send the full request, with a SyncFinishListener attached. The hash from the
 * check is kept per server in lastGlobalActionsUpdatesHash. The listener reads that hash when it
 * is created and stores it only after the new rows are saved. Status changes for
 * Resource.GLOBAL_ACTIONS are reported at each stage.
 */
package com.lanberix.streamline.co.providers

import android.text.TextUtils
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.Global
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.ext.GlobalActionsResponse
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.DBManager
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus
import com.lanberix.streamline.core.controller.manager.DBManagerImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.UpdateResourcesProviderImpl
import com.lanberix.streamline.core.db.GeneralDao
import com.lanberix.streamline.core.entity.Resource
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.json.HashResponse
import com.lanberix.streamline.net.NetCommands
import com.lanberix.streamline.net.holder.RequestTransmissionHolder
import com.lanberix.streamline.net.transmission.Transmission
import java.sql.SQLException

@Global
class GlobalActionProviderImpl : UpdateResourcesProviderImpl(GlobalActionProviderImpl::class.java), GlobalActionProvider {
    private val dbManager: DBManager = DependencyInjector.getInstance(DBManagerImpl::class.java)
    private val configProvider: ConfigProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
    /**
     * Latest hash returned by the check, keyed by server; needSync resets it to null at the start
     * of every check.
     */
    private val lastGlobalActionsUpdatesHash: MutableMap<String, String?> = mutableMapOf()

    @Throws(StatusException::class)
    override fun syncGlobalActions(server: String?) {
        // needSync runs before the listener is built, so the listener captures the hash this check
        // just fetched; a StatusException from the check propagates and no download is sent.
        if (server != null && needSync(server)) {
            val holder = networkManager.getRequestBuilder(server).setCommand(NetCommands.GLOBAL_ACTIONS).setResponseType(GlobalActionsResponse::class.java).build()
            val listener = SyncFinishListener(server)
            holder.addStateChangedListener(listener)
            holder.addTransmissionFinishedListener(listener)
            sendRequest(holder)
        }
    }

    /**
     * Matches server, the shared co_id and alias together; the first match is returned, or null on
     * a database error.
     */
    override fun getGlobalActionBy(server: String, alias: String): CustomAction? {
        return try {
            getDao().queryBuilder().where().eq("server", server)
                    .and().eq("co_id", GLOBAL_ACTIONS_FAKE_CO_ID)
                    .and().eq(KEY_ALIAS, alias)
                    .queryForFirst()
        } catch (e: SQLException) {
            log.toError(e)
            null
        }
    }

    override fun getAll(server: String): List<CustomAction> {
        return try {
            getDao().queryBuilder().where()
                    .eq("server", server)
                    .and().eq("co_id", GLOBAL_ACTIONS_FAKE_CO_ID).query()
        } catch (e: SQLException) {
            log.toError(e)
            emptyList()
        }
    }

    /**
     * For server "s1" this gives "stored_global_actions_updates_s1".
     */
    private fun getStoredUpdatesKey(server: String): String {
        return String.format("%s_%s", KEY_STORED_UPDATES_PREFIX, server)
    }

    @Throws(StatusException::class)
    private fun needSync(server: String): Boolean {
        // Clearing first means a failed or empty check leaves no hash from an earlier run for the
        // listener to save.
        lastGlobalActionsUpdatesHash[server] = null
        notifyStatusChanged(server, Resource.GLOBAL_ACTIONS, SyncStatus.SYNC_IN_PROGRESS)

        val lastStoredHash = configProvider.getStringBy(getStoredUpdatesKey(server))
        val holder: RequestTransmissionHolder = networkManager.getRequestBuilder(server)
                .setCommand(NetCommands.GLOBAL_ACTIONS_UPDATES)
                .setResponseType(HashResponse::class.java).build()
        val hashResponse = try {
            networkManager.execute(holder) as HashResponse?
        } catch (e: StatusException) {
            // Status goes back to waiting before the exception is rethrown, so callers see the
            // check as not done.
            notifyStatusChanged(server, Resource.GLOBAL_ACTIONS, SyncStatus.WAITING_FOR_SYNC)
            throw e
        }

        if (hashResponse != null) {
            lastGlobalActionsUpdatesHash[server] = hashResponse!!.hash
            // Stored "a" with server hash "b" returns true and downloads; equal hashes skip the
            // download only if rows exist for this server.
            if (lastStoredHash != hashResponse!!.hash) {
                return true
            }
            // Same hash but zero local rows still forces a download, so a cleared database gets
            // refilled.
            return if (getCount(server) > 0) {
                notifyStatusChanged(server, Resource.GLOBAL_ACTIONS, SyncStatus.SYNC_COMPLETED)
                false
            } else true
        }
        // With no hash response, the code downloads anyway.
        return true
    }

    private fun getDao(): GeneralDao<CustomAction, Int> {
        return dbManager.getDao(CustomAction::class.java)
    }

    private fun getCount(server: String): Long {
        return try {
            getDao().queryBuilder().where().eq("server", server)
                    .and().eq("co_id", GLOBAL_ACTIONS_FAKE_CO_ID)
                    .countOf()

        } catch (e: SQLException) {
            log.toError(e)
            // A database error counts as zero rows, which makes needSync request a download.
            0
        }
    }

    /**
     * Deletes only this server's global action rows; other servers and other co_ids are untouched.
     * Errors are logged and swallowed.
     */
    private fun clearResources(server: String) {
        val dao = getDao()
        try {
            val deleteBuilder = dao.deleteBuilder()
            deleteBuilder.where().eq("server", server)
                    .and().eq("co_id", GLOBAL_ACTIONS_FAKE_CO_ID)
            val prepareDelete = deleteBuilder.prepare()
            dao.delete(prepareDelete)
        } catch (e: SQLException) {
            log.toError(e)
        }
    }

    inner class SyncFinishListener(var server: String) : Transmission.TransmissionFinishedListener, Transmission.TransmissionStateListener {
        // Hash from the check that started this download, saved only after the download is stored.
        private val updateHash = lastGlobalActionsUpdatesHash[server] ?: ""

        override fun completed(result: Any) {
            // A result of another type, or null rules, returns before anything is cleared or
            // saved.
            val rules = (result as? GlobalActionsResponse)?.rules ?: return

            // Old rows are removed before the new ones are saved, so the download replaces the
            // stored list rather than merging with it.
            clearResources(server)
            try {
                for (action in rules) {
                    // Each action is tagged with this server and the shared co_id so the queries
                    // above can find it.
                    action.setBaseData(server, GLOBAL_ACTIONS_FAKE_CO_ID)
                }
                getDao().saveBulk(rules)

                // update saved hash
                // Only a non-empty hash from needSync overwrites the stored one. A missing response
                // keeps the previous value, so the next call compares against it again.
                if (!TextUtils.isEmpty(updateHash)) {
                    configProvider.putString(getStoredUpdatesKey(server), updateHash)
                }
            } catch (e: SQLException) {
                log.toError(e)
            }
            // Completion is reported after the save attempt, whether or not it threw.
            notifyStatusChanged(server, Resource.GLOBAL_ACTIONS, SyncStatus.SYNC_COMPLETED)
        }

        override fun interrupted(exception: StatusException) {
            log.toError(exception)
            // A failed download reports waiting, and the stored hash stays as it was, so the next
            // check compares against the old value.
            notifyStatusChanged(server, Resource.GLOBAL_ACTIONS, SyncStatus.WAITING_FOR_SYNC)
        }

        override fun stateChanged(state: Transmission.State) {
            if (state == Transmission.State.RUNNING) {
                notifyStatusChanged(server, Resource.GLOBAL_ACTIONS, SyncStatus.SYNC_IN_PROGRESS)
            }
        }

        override fun percentCompletedChanged(percent: Int) {

        }
    }

    companion object {

        /**
         * co_id value written to every global action row and used in every query here to separate
         * them from other actions.
         */
        const val GLOBAL_ACTIONS_FAKE_CO_ID = -100500
        private const val KEY_STORED_UPDATES_PREFIX = "stored_global_actions_updates"
        private const val KEY_ALIAS = "alias"
    }
}
