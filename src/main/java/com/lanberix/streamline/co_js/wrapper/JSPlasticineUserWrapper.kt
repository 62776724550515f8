/*
 * Exposes the current user to Rhino scripts for one custom object (coId) on one server. Field
 * values come from a user instance built in init. Workgroup, GPS and the no-argument privilege
 * queries pass straight through to JSUserWrapper. The per-object checks fetch their providers from
 * DependencyInjector on every call. Alias overloads resolve the alias to an id through
 * COProviderImpl and then call the id overload. Delete, create, update and the attachment
 * view/delete checks first read the per-model options stored by setOptions and return true without
 * asking CustomPermissionProvider when those options allow it, so setOptions must run before the
 * checks it should affect.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl
import com.lanberix.streamline.co_core.ext.PermissionAction
import com.lanberix.streamline.co_js.JSUserHelper
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.js.JSAccurateGPSResult
import com.lanberix.streamline.net.NetworkManagerImpl

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Undefined

/**
 * coId is the default object for the no-argument overloads and for the options lookup in canUpdate
 * and the attachment checks; globalEnvironment goes to the permission provider everywhere except
 * canCreateAllowed.
 */
class JSPlasticineUserWrapper(private val server: String, val userWrapper: JSUserWrapper, private val coId: Int, private val globalEnvironment: JSEnvironment) {
    private val TAG = JSPlasticineUserWrapper::class.qualifiedName
    /**
     * Assigned once in init by JSUserHelper.makeForUser; when it is null every getValue(alias)
     * call yields Undefined.
     */
    var userInstance : JSCustomInstanceWrapper?

    fun getWorkgroups(): Any {
        return this.userWrapper.getWorkgroups()
    }

    /**
     * "id" is passed to getValueByField even when findFieldByAlias does not know it; any other
     * alias must match a field, otherwise scripts get Undefined instead of null or an exception.
     */
    fun getValue(alias: String): Any? {
        return if (this.userInstance == null) {
            Undefined.instance
        } else (
                if (alias == "id" || this.userInstance?.findFieldByAlias(alias) != null) {
                    this.userInstance?.getValueByField(alias)
                } else Undefined.instance
                )
    }

    /**
     * Script calls with no alias get Undefined rather than a Rhino argument error.
     */
    fun getValue(): Any? {
        return Undefined.instance
    }

    fun canAttach(): Boolean {
        return this.canAttach(coId)
    }

    /**
     * Unlike canDelete or canCreate, this consults no setOptions data and always asks the
     * permission provider.
     */
    fun canAttach(coId: Int): Boolean {
        val permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return permissionProvider.canCreateAttachment(this.globalEnvironment, this.server, coId)
    }

    fun canAttachPhoto(): Boolean {
        return this.canAttachPhoto(coId)
    }

    fun canAttachPhoto(coId: Int): Boolean {
        val permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return permissionProvider.canCreatePhoto(this.globalEnvironment, this.server, coId)
    }

    /**
     * No options lookup and no local-existence check here, unlike canViewAttachment.
     */
    fun canReadAttachment(): Boolean {
        val permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return permissionProvider.canViewAttachment(this.globalEnvironment, this.server, coId)
    }

    fun getActualLatitude(): Double {
        return this.userWrapper.getActualLatitude()
    }

    fun getActualLongitude(): Double {
        return this.userWrapper.getActualLongitude()
    }

    /**
     * The no-argument read, write and admin checks ask userWrapper and do not look at coId's
     * privilege level.
     */
    fun canAtLeastRead(): Boolean {
        return this.userWrapper.canAtLeastRead()
    }

    fun canAtLeastRead(modelAlias: String): Boolean {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val customObject = coProvider.getCustomBy(modelAlias, this.server)
                ?: throw StatusException("$TAG.canAtLeastRead($modelAlias) custom object not found")
        return canAtLeastRead(customObject.id)
    }

    /**
     * The privilege level stored for this server and model is wrapped in
     * JSUserDirectionPrivilegeProvider, which decides the answer; canAtLeastWrite and isAdmin
     * follow the same path.
     */
    fun canAtLeastRead(modelId: Int): Boolean {
        val privProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java)
        val privilegeLevel = privProvider.getPrivilegeForCO(this.server, modelId)
        val userPrivilegeProvider = JSUserDirectionPrivilegeProvider(privilegeLevel)
        return userPrivilegeProvider.canAtLeastRead()
    }


    fun canAtLeastWrite(): Boolean {
        return this.userWrapper.canAtLeastWrite()
    }

    fun canAtLeastWrite(modelAlias: String): Boolean {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val customObject = coProvider.getCustomBy(modelAlias, this.server)
                ?: throw StatusException("$TAG.canAtLeastWrite($modelAlias) custom object not found")
        return canAtLeastWrite(customObject.id)
    }

    fun canAtLeastWrite(modelId: Int): Boolean {
        val privProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java)
        val privilegeLevel = privProvider.getPrivilegeForCO(this.server, modelId)
        val userPrivilegeProvider = JSUserDirectionPrivilegeProvider(privilegeLevel)
        return userPrivilegeProvider.canAtLeastWrite()
    }

    fun isAdmin(): Boolean {
        return this.userWrapper.isAdmin()
    }

    fun isAdmin(modelAlias: String): Boolean {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val customObject = coProvider.getCustomBy(modelAlias, this.server)
                ?: throw StatusException("$TAG.isAdmin($modelAlias) custom object not found")
        return isAdmin(customObject.id)
    }

    fun isAdmin(modelId: Int): Boolean {
        val privProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java)
        val privilegeLevel = privProvider.getPrivilegeForCO(this.server, modelId)
        val userPrivilegeProvider = JSUserDirectionPrivilegeProvider(privilegeLevel)
        return userPrivilegeProvider.isAdmin()
    }

    /**
     * Constant: this wrapper never reports a guest user.
     */
    fun isGuest(): Boolean {
        return false
    }

    fun canDelete(modelAlias: String): Boolean {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        // As in the canAtLeast* and isAdmin overloads, an unknown alias throws StatusException.
        val co = coProvider.getCustomBy(modelAlias, this.server) ?: throw StatusException("$TAG.canDelete($modelAlias) custom object not found")
        return this.canDelete(co.id)
    }

    fun canDelete(): Boolean {
        return this.canDelete(coId)
    }

    fun canDelete(coId: Int): Boolean {
        // The skip is decided by the options stored under the coId argument.
        if (!this.needCheckPermission("delete", coId)) {
            return true
        }
        val permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return permissionProvider.hasPermissionFor(PermissionAction.DELETE, this.globalEnvironment, this.server, coId)
    }

    /**
     * Keyed by model id and holding the options object given to setOptions, which may be null; it
     * is empty until setOptions is called, so every check then goes to the provider.
     */
    private val permissionsCheck : HashMap<Int, NativeObject?> = HashMap()

    // Returns false only when the "check_permission" options given via setOptions mark this permission as enabled
    private fun needCheckPermission(permission: String, modelId: Int = this.coId): Boolean {
        // Traces: no entry, a null entry, or no "check_permission" object gives true (check
        // needed); {check_permission:{}} gives false (skip); {check_permission:{all:true,
        // delete:false}} gives true for "delete" and false for "update".
        if (!this.permissionsCheck.containsKey(modelId)) {
            return true
        }

        // A missing or non-object "check_permission" value falls back to performing the check.
        val checkPermission = this.permissionsCheck[modelId]?.get("check_permission") as? NativeObject ?: return true;

        // toString().toBoolean() is true only for "true" in any case, so an explicit false or any
        // other string such as "yes" forces the check.
        if (checkPermission["all"] != null && !checkPermission["all"].toString().toBoolean()) {
            return true
        }

        if (checkPermission[permission] != null && !checkPermission[permission].toString().toBoolean()) {
            return true
        }

        return false
    }

    fun canUpdate(): Boolean {
        // canUpdate has no id or alias overload; both the options lookup and the provider call use
        // this.coId.
        if (!this.needCheckPermission("update")) {
            return true
        }
        val permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return permissionProvider.hasPermissionFor(PermissionAction.UPDATE, this.globalEnvironment, this.server, coId)
    }

    fun canCreate(): Boolean {
        return this.canCreate(coId)
    }

    fun canCreate(modelAlias: String): Boolean {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val customObject = coProvider.getCustomBy(modelAlias, this.server)
                ?: throw StatusException("$TAG.canCreate($modelAlias) custom object not found")
        return canCreate(customObject.id)
    }

    fun canCreate(coId: Int): Boolean {
        if (!this.needCheckPermission("insert", coId)) {
            return true
        }
        return canCreateAllowed(coId)
    }

    /**
     * Both permissions are fetched before the network state is read. Online, CREATE alone decides;
     * offline, CREATE and CREATE_OFFLINE must both be granted.
     */
    private fun canCreateAllowed(coId: Int): Boolean {
        val permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        val networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java)
        // The environment is built for the target coId instead of reusing globalEnvironment, so
        // creation is judged in the context of that object.
        val environment = JSEnvironmentHelper.makeForCO(this.server, coId)
        val isCreateAllowed = permissionProvider.hasPermissionFor(PermissionAction.CREATE, environment, this.server, coId)
        val isCreateOfflineAllowed = permissionProvider.hasPermissionFor(PermissionAction.CREATE_OFFLINE, environment, this.server, coId)
        return if (networkManager.isInternetAvailable())
            isCreateAllowed
        else
            isCreateAllowed && isCreateOfflineAllowed
    }

    fun canDeleteAttachment(): Boolean {
        // Passing "all" as the permission name means only the "all" flag in the options for
        // this.coId can skip the check.
        if (!this.needCheckPermission("all")) {
            return true
        }
        val permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return permissionProvider.canDeleteAttachment(this.globalEnvironment, this.server, coId)
    }

    fun canViewAttachment(): Boolean {
        return this.canViewAttachment(coId)
    }


    fun canViewAttachment(coId: Int): Boolean {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        // The existence check runs first, so an id unknown locally throws even when the options
        // would skip the permission check.
        if(!coProvider.containsCOLocally(coId, this.server)) throw StatusException("$TAG.canViewAttachment($coId) custom object not found")
        // The skip is read from the options stored for this.coId, not for the coId argument.
        if (!this.needCheckPermission("all")) {
            return true
        }
        val permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return permissionProvider.canViewAttachment(this.globalEnvironment, this.server, coId)
    }

    fun isBelongsToWorkgroup(groupID: Int?): Boolean {
        return this.userWrapper.isBelongsToWorkgroup(groupID)
    }

    fun isBelongsToWorkgroupByAlias(alias: String?): Boolean {
        return this.userWrapper.isBelongsToWorkgroupByAlias(alias)
    }

    fun isBelongsToWorkgroupByName(name: String?): Boolean {
        return this.userWrapper.isBelongsToWorkgroupByName(name)
    }


    fun getGPSData() : UserGPSData {
        val repoProvider = DependencyInjector.getInstance(RepositoryProvider::class.java)
        val repository = repoProvider.positionsRepository
        val position = repository.getActualPosition()
        // position.time is in epoch milliseconds and is converted to a string by formatTime.
        return UserGPSData(position.latitude, position.longitude, position.accuracy, formatTime(position.time))
    }

    /**
     * A new formatter is created on each call and uses the JVM default time zone; with a UTC
     * default, 0 formats as "1970-01-01T00:00:00.000+0000".
     */
    private fun formatTime(millis: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        return sdf.format(Date(millis))
    }

    /**
     * A later call for the same model replaces the earlier options; storing null still creates an
     * entry, which needNeedCheckPermission treats as "check needed".
     */
    fun setOptions(model: Int, args: NativeObject?) {
        if(this.permissionsCheck.containsKey(model)){
            this.permissionsCheck.remove(model)
        }
        this.permissionsCheck[model] = args
    }

    fun getLanguage(): String {
        val l10NProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)
        return l10NProvider.getCurrentLocaleName()
    }

    fun forceGPSData() : JSAccurateGPSResult {
        // An empty NativeObject stands for "no parameters", so scripts may call forceGPSData
        // without arguments.
        return forceGPSData(NativeObject())
    }

    fun forceGPSData(params: NativeObject) : JSAccurateGPSResult {
        return this.userWrapper.forceGPSData(params)
    }
    /**
     * Runs after the property initializers, so userWrapper and server are set when the user
     * instance is built.
     */
    init {
        userInstance = JSUserHelper.makeForUser(server, this.userWrapper)

    }
}
