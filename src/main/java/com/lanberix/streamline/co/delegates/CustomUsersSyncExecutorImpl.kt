/*
 * Mirrors the portal's user records, stored as instances of the server's "user" custom object,
 * into the local User table, and reports progress on the event bus. sync posts WAITING_FOR_SYNC,
 * runs usersSyncIfNeed and posts SYNC_COMPLETED in its finally block. usersSyncIfNeed finds the
 * custom object and its four fields, fetches the instances changed since the stored update time,
 * then creates or updates one User row per instance. Names, email and work groups come from each
 * instance's fill parameters, matched to the field by id. The stored update time moves forward
 * only when every row write succeeded.
 */
package com.lanberix.streamline.co.delegates

import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.common.utils.apache.CollectionUtils
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.COPredicates
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.ReferenceToListValue
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CFText
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus
import com.lanberix.streamline.core.controller.manager.DBManagerImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.db.GeneralDao
import com.lanberix.streamline.core.db.UserDao
import com.lanberix.streamline.core.entity.Resource
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.model.User
import com.lanberix.streamline.core.model.WorkGroup
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.events.ResourceUpdateStatusEvent
import com.lanberix.streamline.net.NetworkManagerImpl
import com.lanberix.streamline.utils.Converter

import java.util.NoSuchElementException

class CustomUsersSyncExecutorImpl : CustomUsersSyncExecutor {

    private val log: Logger = LoggerFactory.getLogger(CustomSyncExecutorImpl::class.java)
    private val multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
    private val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
    private var instanceProvider: CustomInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
    private val eventBus = DependencyInjector.getInstance(GreenRobotEventBus::class.java)
    private val networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java)
    private val dbManager = DependencyInjector.getInstance(DBManagerImpl::class.java)
    private val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)

    /**
     * A null default host is sent as an empty string, both in the events and as the server for the
     * sync.
     */
    override fun sync() {
        val defaultHost = multiServerProvider.defaultHost
        try {
            log.toDebug("Perform users sync")
            notifyStatusChanged(defaultHost ?: "", SyncStatus.WAITING_FOR_SYNC)
            usersSyncIfNeed(defaultHost ?: "")
        } catch (e: Exception) {
            log.toError("Users sync exception")
            log.toError(e)
        } finally {
            log.toDebug("Finally users sync")
            // This runs after early returns and after caught exceptions, so each WAITING_FOR_SYNC
            // event is followed by SYNC_COMPLETED.
            notifyStatusChanged(defaultHost ?: "", SyncStatus.SYNC_COMPLETED)
        }
    }

    private fun usersSyncIfNeed(server: String) {
        // No internet, or a missing custom object or field, ends the sync quietly and leaves the
        // local users as they are.
        if (!networkManager.isInternetAvailable) return
        val userCO = getUserCO(server) ?: return
        val cfName = userCO.getFieldBy<CFText>(CO_ALIAS_NAME, CFType.TEXT) ?: return
        val cfSurname = userCO.getFieldBy<CFText>(CO_ALIAS_SURNAME, CFType.TEXT) ?: return
        val cfEmail = userCO.getFieldBy<CFText>(CO_ALIAS_EMAIL, CFType.TEXT) ?: return
        val cfWorkGroups =
            userCO.getFieldBy<CFReferenceToList>(KEY_WORK_GROUPS, CFType.REFERENCE_TO_LIST) ?: return
        val updateTime =
            coProvider.getInstancesUpdateTime(userCO, server)
        // The empty string is passed on as the condition argument of the instance query.
        val usersInstances = getNewPortalUsers(server, userCO.id, updateTime, "")
        // If there is no User DAO, the method stops here, before the update status is saved.
        @Suppress("UNCHECKED_CAST")
        val usersDao = dbManager.getDao(User::class.java) as GeneralDao<User, Int>? ?: return
        var writeFailed = false
        for (instance in usersInstances) {
            // The current default-host user's own row is never rewritten here; its id is looked up
            // again on every pass.
            if (instance.id == userProvider.getCurrentDefaultHostUser().id) continue
            try {
                // The DAO key is built from the server and the instance id, so the same instance
                // id on two servers gives two rows.
                val uniqueId = User(server, instance.id).uniqueId
                val newUser: User?
                val user = usersDao.queryForId(uniqueId) as User?
                if (user == null) {
                    newUser = User(server, instance.id).apply {
                        login = ""
                        name = getTextFor(cfName, instance)
                        surname = getTextFor(cfSurname, instance)
                        email = getTextFor(cfEmail, instance)
                        workGroups = getWorkGroups(cfWorkGroups, instance)
                        setInstance(instance)
                    }
                    // New rows get an empty login, because the portal instance supplies only name,
                    // surname, email and work groups.
                    usersDao.create(newUser)
                } else {
                    user.apply {
                        name = getTextFor(cfName, instance)
                        surname = getTextFor(cfSurname, instance)
                        email = getTextFor(cfEmail, instance)
                        workGroups = getWorkGroups(cfWorkGroups, instance)
                        setInstance(instance)
                    }
                    (usersDao as UserDao).createOrUpdateKeepingPassword(user)
                }
            } catch (e: Exception) {
                // One failed write does not stop the loop, but it blocks saving the status, so the
                // next sync fetches again from the same update time.
                writeFailed = true
                log.toError(e)
            }
        }
        if (usersInstances.isNotEmpty() && !writeFailed) {
            // The saved status takes the newest instance time and the fetched count. It is stored
            // only after every user row has been written.
            val lastInstance = usersInstances.maxBy { instance -> instance.time }
            if (lastInstance != null) coProvider.saveUpdateStatus(
                userCO,
                lastInstance.time,
                usersInstances.size,
                server
            )
        }
    }

    private fun getUserCO(server: String): CustomObject? {
        return try {
            coProvider.getCustomBy(CO_ALIAS_USER, server)
        } catch (e: NoSuchElementException) {
            log.toError(e)
            null
        }
    }

    private fun getNewPortalUsers(
        server: String,
        coID: Int,
        updateTime: Long,
        condition: String
    ): List<CustomInstance> {
        return try {
            // The last flag is true only when updateTime is negative. A null result is treated as
            // an empty list. Only StatusException is caught here; other exceptions reach the catch
            // in sync.
            instanceProvider.getUpdateInstancesByDateV2(server, coID, updateTime, "up", condition, updateTime < 0
            ) ?: emptyList()
        } catch (e: StatusException) {
            log.toError(e)
            emptyList()
        }
    }

    /**
     * Returns the field copy for the alias only if its CFType matches and it casts to T; otherwise
     * it returns null, which ends usersSyncIfNeed.
     */
    private inline fun <reified T : CField> CustomObject.getFieldBy(alias: String, expectedType: CFType): T? {
        return getCopyCustomFieldBy(alias)?.let { field ->
            if (field.type == expectedType) field as? T
            else null
        }
    }

    /**
     * The same field copy is reused for every instance: the dynamic value is written into it and
     * then read back. With no matching fill parameter, it returns "" without reading the field.
     */
    private fun getTextFor(cField: CFText, instance: CustomInstance): String {
        val fillParameter = CollectionUtils.find(
            instance.fillParameters,
            COPredicates.dynamicById(cField.id)
        )
        return if (fillParameter != null) {
            COFieldHelper.applyDynamic(cField, fillParameter)
            cField.value ?: ""
        } else ""
    }

    private fun getWorkGroups(cField: CFReferenceToList, instance: CustomInstance): ArrayList<WorkGroup> {
        val fillParameter = CollectionUtils.find(
            instance.fillParameters,
            COPredicates.dynamicById(cField.id)
        )
        return if (fillParameter != null) {
            COFieldHelper.applyDynamic(cField, fillParameter)
            // Work groups are read from defaultValue, not from value, as a JSON array; null
            // becomes "[]", and malformed JSON gives no groups.
            val value = getReferenceToListValues(cField.defaultValue ?: "[]")
            log.toTrace(value.toString())
            // Each entry becomes a WorkGroup with the entry's id and with its visualValue as the
            // name.
            value.mapTo(ArrayList(value.size)) { v ->
                WorkGroup().apply {
                    id = v.id
                    name = v.visualValue
                }
            }
        } else ArrayList()
    }

    private fun getReferenceToListValues(json: String): Array<ReferenceToListValue> {
        return try {
            // Any parse failure is swallowed and gives an empty array.
            Converter.fromJSON(Array<ReferenceToListValue>::class.java, json)
        } catch (e: Exception) {
            emptyArray()
        }
    }

    private fun notifyStatusChanged(host: String, status: SyncStatus) {
        val resourceUpdateStatus = ResourceUpdateStatus(host, Resource.USERS, status)
        // Every event is tagged with Resource.USERS and sent with this executor as its source.
        eventBus.post(ResourceUpdateStatusEvent(this, resourceUpdateStatus))
    }

    companion object {
        /**
         * These aliases name the custom object and the fields looked up through
         * getCopyCustomFieldBy.
         */
        private const val CO_ALIAS_USER = "user"
        private const val CO_ALIAS_EMAIL = "email"
        private const val CO_ALIAS_NAME = "name"
        private const val CO_ALIAS_SURNAME = "surname"
        private const val KEY_WORK_GROUPS = "user_groups"
    }
}
