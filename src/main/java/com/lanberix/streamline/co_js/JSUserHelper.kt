/*
 * Builds and caches one JSCustomInstanceWrapper per server and current user, so script code can
 * reach that user's custom-object record. syncUserInstance fills the cache ahead of time. It takes
 * the instance carried by the User, or, if there is none, fetches it from the instance provider
 * and syncs it first when it is not yet stored. makeForUser returns the cached wrapper or builds
 * one from what is already available, without syncing. Both paths resolve the object through
 * getUserCO and build wrappers with makeInstanceWrapper.
 */
package com.lanberix.streamline.co_js

import android.util.Pair

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.model.User
import com.lanberix.streamline.domain.Logger

import java.util.NoSuchElementException

object JSUserHelper {

    private val log: Logger = LoggerFactory.getLogger(JSUserHelper::class.java)

    // Cached user instance wrappers, keyed by server and user id
    private val wrappers = HashMap<Pair<String, Int>, JSCustomInstanceWrapper>(3)

    private const val CO_ALIAS_SYS_USERS = "sys_users"
    private const val CO_ALIAS_USER = "user"

    /**
     * JvmStatic lets Java callers use JSUserHelper.syncUserInstance directly instead of going
     * through INSTANCE.
     */
    @JvmStatic
    fun syncUserInstance(server: String) {
        log.toDebug(String.format("Start sync user instance for %s", server))
        val userProvider: UserProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
        val currentUser = userProvider.getCurrentUser(server) ?: return

        // An existing entry for this server and user ends the sync, so the cached wrapper is not
        // rebuilt.
        if(wrappers.keys.contains(Pair.create(server, currentUser.id))){
            return
        }

        val co: CustomObject = getUserCO(server) ?: return

        // The User's own instance, when present, is wrapped as is; otherwise it is loaded through
        // the instance provider.
        if(currentUser.instance != null){
            prepareWrapperFromUserInstance(server, co, currentUser)
        }else{
            prepareWrapperFromCustomInstance(server, co, currentUser)
        }
    }

    /**
     * Caches the wrapper before the local save, so a failed save is only logged and the wrapper
     * stays cached.
     */
    private fun prepareWrapperFromUserInstance(server: String, co: CustomObject, currentUser: User) {
        val wrapper = makeInstanceWrapper(server, co, currentUser.instance)
        wrappers[Pair.create(server, currentUser.id)] = wrapper

        val instanceProvider: CustomInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        if(!instanceProvider.isSavedToDB(server, co.id, currentUser.id)){
            try {
                instanceProvider.createOrUpdateInstanceLocally(currentUser.instance)
            }catch (e: Exception){
                log.toError(e)
            }
        }
    }

    /**
     * An instance that is not yet stored is synced from the server first. A null result leaves
     * nothing cached, and only StatusException is caught here.
     */
    private fun prepareWrapperFromCustomInstance(server: String, co: CustomObject, currentUser: User) {
        val instanceProvider: CustomInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        try {
            if(!instanceProvider.isSavedToDB(server, co.id, currentUser.id)){
                instanceProvider.syncAndUpdateInstance(server, currentUser.id, co.id)
            }

            val instance: CustomInstance = instanceProvider.getInstance(server, co.id, currentUser.id) ?: return
            val wrapper = makeInstanceWrapper(server, co, instance)
            wrappers[Pair.create(server, currentUser.id)] = wrapper
        }catch (e: StatusException){
            log.toError(e)
        }
    }

    /**
     * Returns null when there is no current user. A missing cache entry needs a non-null
     * userWrapper to build one, and userWrapper is used only for that check.
     */
    fun makeForUser(server: String, userWrapper: JSUserWrapper?): JSCustomInstanceWrapper? {
        val userProvider: UserProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)

        val currentUser = userProvider.getCurrentUser(server) ?: return null

        // This scan matches the same entry that a lookup by Pair.create(server, currentUser.id)
        // would find.
        for(pair in wrappers.keys){
            if(pair.first == server){
                if(pair.second == currentUser.id && wrappers[pair] != null){
                    return wrappers[pair]
                }
            }
        }

        if(userWrapper == null){
            return null
        }

        val co: CustomObject = getUserCO(server) ?: return null

        return if(currentUser.instance != null) {
            getWrapperFromUserInstance(server, co, currentUser)
        }else{
            getWrapperFromCustomInstance(server, co, currentUser)
        }
    }

    /**
     * Works like prepareWrapperFromUserInstance but skips the local save and returns the cached
     * wrapper.
     */
    private fun getWrapperFromUserInstance(server: String, co: CustomObject, currentUser: User): JSCustomInstanceWrapper {
        val wrapper = makeInstanceWrapper(server, co, currentUser.instance)
        wrappers[Pair.create(server, currentUser.id)] = wrapper
        return wrapper
    }

    /**
     * Unlike prepareWrapperFromCustomInstance, this never syncs, so an instance that is not yet
     * stored gives null.
     */
    private fun getWrapperFromCustomInstance(server: String, co: CustomObject, currentUser: User): JSCustomInstanceWrapper? {
        val instanceProvider: CustomInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        try {
            if(!instanceProvider.isSavedToDB(server, co.id, currentUser.id)){
                return null
            }

            val instance: CustomInstance = instanceProvider.getInstance(server, co.id, currentUser.id) ?: return null
            val wrapper = makeInstanceWrapper(server, co, instance)
            wrappers[Pair.create(server, currentUser.id)] = wrapper
            return wrapper
        }catch (e: StatusException){
            log.toError(e)
        }
        return null
    }

    /**
     * Looks the object up by the "user" alias. A NoSuchElementException is logged and turns into
     * null.
     */
    private fun getUserCO(server: String): CustomObject?{
        val coProvider: COProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val serverProvider: MultiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)

        val alias = CO_ALIAS_USER

        try {
            return coProvider.getCustomBy(alias, server)
        }catch (e: NoSuchElementException){
            log.toError(e)
        }

        return null
    }

    /**
     * Resolves dynamic values on each field against the instance, and the wrapper then receives
     * that same field list.
     */
    private fun makeInstanceWrapper(server: String, co: CustomObject, instance: CustomInstance): JSCustomInstanceWrapper{
        val fields = co.makeFieldsList()

        for(field in fields){
            COFieldHelper.findAndApplyDynamic(field, instance)
        }
        return JSCustomInstanceWrapper(
            server,
            co,
            fields,
            instance
        )
    }
}
