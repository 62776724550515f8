/*
 * Gives script code a per-server view of the current user: identity facts, workgroup membership,
 * GPS position, locale, field values and, above all, permission checks on custom-object models.
 * Checks by alias resolve the alias to a model id through the injected object provider, then run
 * the id overload; an unknown alias throws StatusException. The create, delete, update and
 * attachment delete/view checks first consult the per-model options stored by setOptions, which
 * can waive the provider check. setOptions must therefore run before a check for its options to
 * count, and a model never given options is always checked against the providers.
 */
package com.lanberix.streamline.co_js

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.PermissionAction
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.js.JSAccurateGPSResult
import com.lanberix.streamline.net.NetworkManagerImpl

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Undefined

class JSPlasticineUserWrapper(
    private val server: String,
    val userWrapper: JSUserWrapper,
    private val coId: Int,
    private val globalEnvironment: JSEnvironment
) {

    /**
     * Prefix for the StatusException messages raised when a model alias or id cannot be found.
     */
    private val TAG = JSPlasticineUserWrapper::class.qualifiedName
    /**
     * Built once in init; while null, getValue returns Undefined instead of reading fields.
     */
    var userInstance: JSCustomInstanceWrapper? = null
    /**
     * Options keyed by model id, filled only by setOptions; an entry whose value is null still
     * counts as present but waives no check.
     */
    private val permissionsCheck: MutableMap<Int, NativeObject?> = HashMap<Int, NativeObject?>()

    init {
        userInstance = JSUserHelper.makeForUser(server, userWrapper)
    }

    /**
     * Offline creation additionally requires the CREATE_OFFLINE permission.
     */
    private fun canCreateAllowed(coId: Int): Boolean {
        val customPermissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        val networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java)
        // Unlike the other checks, which use globalEnvironment, creation is evaluated in an
        // environment built for the target model.
        val environment = JSEnvironmentHelper.makeForCO(server, coId)

        val canCreate = customPermissionProvider.hasPermissionFor(PermissionAction.CREATE, environment, server, coId)
        val canCreateOffline = customPermissionProvider.hasPermissionFor(PermissionAction.CREATE_OFFLINE, environment, server, coId)

        // Online, CREATE alone decides; offline both must hold, e.g. CREATE true with
        // CREATE_OFFLINE false gives true online and false offline.
        return if (networkManager.isInternetAvailable()) {
            canCreate
        } else canCreate && canCreateOffline
    }

    private fun formatTime(time: Long): String {
        // A new formatter is built on each call, so none is shared; Z prints the default zone's
        // offset, e.g. time 0 in UTC becomes 1970-01-01T00:00:00.000+0000.
        return SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            Locale.US
        ).format(Date(time))
    }

    /**
     * Returns false only when the "check_permission" options set for this model
     * leave [permission] unset or enabled and do not disable "all".
     */
    private fun needCheckPermission(permission: String): Boolean = needCheckPermission(permission, coId)

    private fun needCheckPermission(permission: String, modelId: Int): Boolean {
        // Options are looked up under the given model id;
        // with no options stored, every check applies.
        if (!permissionsCheck.containsKey(modelId)) {
            return true
        }
        val obj = permissionsCheck[modelId]
        // A null options value, or a missing or non-object check_permission, falls through to the
        // final return true.
        val check = obj?.get("check_permission") as? NativeObject
        if (check != null) {
            val all = check["all"]
            // String.toBoolean is true only for "true" in any letter case, so all set to false or
            // to any other text forces every check for this model.
            if (all != null && !all.toString().toBoolean()) {
                return true
            }
            val value = check[permission]
            // Example: {check_permission: {insert: false}} keeps the create check, while
            // {check_permission: {}} or {insert: true} waives it.
            if (value == null || value.toString().toBoolean()) {
                return false
            }
        }
        return true
    }

    /**
     * Answered by userWrapper for the user as a whole, not for any one model.
     */
    fun canAtLeastRead(): Boolean {
        return userWrapper.canAtLeastRead()
    }

    /**
     * Takes the user's privilege for the given model from the injected privilege provider and asks
     * it for at least read access.
     */
    fun canAtLeastRead(modelId: Int): Boolean {
        val privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java) as? CustomObjectPrivilegeProvider
        return JSUserDirectionPrivilegeProvider(privilegeProvider!!.getPrivilegeForCO(server, modelId)).canAtLeastRead()
    }

    fun canAtLeastRead(modelAlias: String): Boolean {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as? COProvider
        // An unknown alias throws StatusException, as canCreate and canDelete by
        // alias do.
        val customCO = coProvider!!.getCustomBy(modelAlias, server) ?: throw StatusException("$TAG.canAtLeastRead($modelAlias) custom object not found")
        return canAtLeastRead(customCO!!.id)
    }

    fun canAtLeastWrite(): Boolean {
        return userWrapper.canAtLeastWrite()
    }

    /**
     * Same privilege lookup as canAtLeastRead(modelId), asking for at least write access.
     */
    fun canAtLeastWrite(modelId: Int): Boolean {
        val privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java) as? CustomObjectPrivilegeProvider
        return JSUserDirectionPrivilegeProvider(privilegeProvider!!.getPrivilegeForCO(server, modelId)).canAtLeastWrite()
    }

    /**
     * Same alias lookup and StatusException as canAtLeastRead(modelAlias), then the id overload.
     */
    fun canAtLeastWrite(modelAlias: String): Boolean {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as? COProvider
        val customCO = coProvider!!.getCustomBy(modelAlias, server) ?: throw StatusException("$TAG.canAtLeastWrite($modelAlias) custom object not found")
        return canAtLeastWrite(customCO!!.id)
    }

    /**
     * Attachment and photo checks go straight to the permission provider with globalEnvironment;
     * setOptions has no effect on them.
     */
    fun canAttach(): Boolean {
        return canAttach(coId)
    }

    fun canAttach(coId: Int): Boolean {
        val customPermissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return customPermissionProvider.canCreateAttachment(globalEnvironment, server, coId)
    }

    fun canAttachPhoto(): Boolean {
        return canAttachPhoto(coId)
    }

    fun canAttachPhoto(coId: Int): Boolean {
        val customPermissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return customPermissionProvider.canCreatePhoto(globalEnvironment, server, coId)
    }

    fun canCreate(): Boolean {
        return canCreate(coId)
    }

    /**
     * Options under "insert" can waive the check; otherwise canCreateAllowed applies CREATE and,
     * when offline, CREATE_OFFLINE too.
     */
    fun canCreate(coId: Int): Boolean {
        return if (!needCheckPermission("insert", coId)) {
            true
        } else canCreateAllowed(coId)
    }

    @Throws(StatusException::class)
    fun canCreate(modelAlias: String): Boolean {
        val provider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val co: CustomObject = provider.getCustomBy(modelAlias, server) ?: throw StatusException("$TAG.canCreate($modelAlias) custom object not found")
        return canCreate(co.id)
    }

    fun canDelete(): Boolean {
        return canDelete(coId)
    }

    /**
     * Options under "delete" can waive the check; otherwise DELETE is asked in globalEnvironment.
     */
    fun canDelete(coId: Int): Boolean {
        return if (!needCheckPermission("delete", coId)) {
            true
        } else DependencyInjector.getInstance(CustomPermissionProvider::class.java).hasPermissionFor(PermissionAction.DELETE, globalEnvironment, server, coId)
    }

    @Throws(StatusException::class)
    fun canDelete(modelAlias: String): Boolean {
        val provider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val co: CustomObject = provider.getCustomBy(modelAlias, server) ?: throw StatusException("$TAG.canDelete($modelAlias) custom object not found")
        return canDelete(co.id)
    }

    /**
     * Uses the "all" key: with check_permission present and all missing or "true", returns true
     * without asking the provider. Always checks the constructor's coId.
     */
    fun canDeleteAttachment(): Boolean {
        return if (!needCheckPermission("all")) {
            true
        } else DependencyInjector.getInstance(CustomPermissionProvider::class.java).canDeleteAttachment(globalEnvironment, server, coId)
    }

    /**
     * Unlike canViewAttachment, ignores setOptions and does not require the model to be stored
     * locally.
     */
    fun canReadAttachment(): Boolean {
        return DependencyInjector.getInstance(CustomPermissionProvider::class.java).canViewAttachment(globalEnvironment, server, coId)
    }

    /**
     * Only the constructor's model; options under "update" can waive the UPDATE check.
     */
    fun canUpdate(): Boolean {
        return if (!needCheckPermission("update")) {
            true
        } else DependencyInjector.getInstance(CustomPermissionProvider::class.java).hasPermissionFor(PermissionAction.UPDATE, globalEnvironment, server, coId)
    }

    @Throws(StatusException::class)
    fun canViewAttachment(): Boolean {
        return canViewAttachment(coId)
    }

    @Throws(StatusException::class)
    fun canViewAttachment(coId: Int): Boolean {
        val provider = DependencyInjector.getInstance(COProviderImpl::class.java)
        if (!provider.containsCOLocally(coId, server)) {
            throw StatusException("$TAG.canViewAttachment($coId) custom object not found")
        }
        return if (!needCheckPermission("all")) true else DependencyInjector.getInstance(CustomPermissionProvider::class.java).canViewAttachment(globalEnvironment, server, coId)
    }

    /**
     * Passes an empty options object to the parameterised overload.
     */
    fun forceGPSData(): JSAccurateGPSResult? {
        return forceGPSData(NativeObject())
    }

    fun forceGPSData(params: NativeObject): JSAccurateGPSResult? {
        return userWrapper.forceGPSData(params)
    }

    val actualLatitude: Double
        get() = userWrapper.actualLatitude

    val actualLongitude: Double
        get() = userWrapper.actualLongitude

    /**
     * Reads the latest stored position from the positions repository and formats its timestamp
     * with formatTime.
     */
    fun getGPSData(): UserGPSData {
        val provider = DependencyInjector.getInstance(RepositoryProvider::class.java)
        val gpsEntity = provider.positionsRepository.getActualPosition()
        return UserGPSData(
            gpsEntity.latitude,
            gpsEntity.longitude,
            gpsEntity.accuracy,
            formatTime(gpsEntity.time)
        )
    }

    val language: String
        get() {
            val l10nProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)
            return l10nProvider.getCurrentLocaleName()
        }

    /**
     * Returns Undefined rather than null when there is no user instance, so the script sees
     * undefined; otherwise reads the field by alias.
     */
    fun getValue(alias: String): Any? {
        return if (userInstance == null) {
            Undefined.instance
        } else userInstance!!.getValueByField(alias)
    }

    fun getWorkgroups(): Any {
        return userWrapper.workgroups
    }

    val isAdmin: Boolean
        get() = userWrapper.isAdmin

    /**
     * Admin status for one model, taken from that model's privilege rather than the user-wide
     * isAdmin property.
     */
    fun isAdmin(modelId: Int): Boolean {
        val privilegeProvider: CustomObjectPrivilegeProvider? = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java) as? CustomObjectPrivilegeProvider
        return JSUserDirectionPrivilegeProvider(privilegeProvider!!.getPrivilegeForCO(server, modelId)).isAdmin
    }

    fun isAdmin(modelAlias: String): Boolean {
        val coProvider: COProvider? = DependencyInjector.getInstance(COProviderImpl::class.java) as? COProvider
        val customCO = coProvider!!.getCustomBy(modelAlias, server) ?: throw StatusException("$TAG.isAdmin($modelAlias) custom object not found")
        return isAdmin(customCO!!.id)
    }

    /**
     * Always false for this wrapper.
     */
    val isGuest: Boolean
        get() = false

    fun isBelongsToWorkgroup(groupID: Int?): Boolean {
        return userWrapper.isBelongsToWorkgroup(groupID)
    }

    fun isBelongsToWorkgroupByAlias(alias: String?): Boolean {
        return userWrapper.isBelongsToWorkgroupByAlias(alias)
    }

    fun isBelongsToWorkgroupByName(name: String?): Boolean {
        return userWrapper.isBelongsToWorkgroupByName(name)
    }

    /**
     * Replaces any earlier options for the model; passing null leaves an entry that waives no
     * check.
     */
    fun setOptions(model: Int, args: NativeObject?) {
        if (permissionsCheck.containsKey(model)) {
            permissionsCheck.remove(model)
        }
        permissionsCheck[model] = args
    }
}
