/*
 * Builds the JavaScript environment for a form-related item by assembling a context object and
 * exposing it to scripts as "ctx". The context holds a wrapped current user with location,
 * privilege and resource providers, the network manager, and an optional wrapped parent instance.
 * The privilege is looked up for the related custom object on the given server, so scripts see the
 * user's rights for that object. Any failure while building the parent is logged and leaves the
 * parent null instead of failing the whole build.
 */
package com.lanberix.streamline.co.builders

import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider
import com.lanberix.streamline.co.JSUserLocationProvider
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider
import com.lanberix.streamline.co.ui.fragments.form.FormListRelatedItem
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.wrapper.JSCustomContext
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StreamlineResourceProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.js.JSEnvironmentCore

class JSEnvironmentBuilderForFormRelatedItem(
    private val logger: Logger,
    private val privilegeProvider: CustomObjectPrivilegeProvider,
    private val userProvider: UserProvider,
    private val streamlineResourceProvider: StreamlineResourceProvider,
    private val positionsRepository: PositionsRepository,
    private val networkManager: NetworkManager,
    private val coProvider: COProvider
) {
    /**
     * Unpacks the item's server, related custom object id and parent data and delegates to the
     * overload below.
     */
    fun build(relatedItem: FormListRelatedItem): JSEnvironment = with(relatedItem) {
        build(
            server = server,
            relatedCoId = relatedCO.id,
            parentInstance = parentInstance,
            parentInstanceFields = parentInstanceFields
        )
    }

    fun build(
        server: String,
        relatedCoId: Int,
        parentInstance: CustomInstance? = null,
        parentInstanceFields: List<CField>? = null
    ): JSEnvironment {
        // Privilege is for the related custom object, not the parent's, and feeds the user's
        // privilege provider.
        val privilege = privilegeProvider.getPrivilegeForCO(server, relatedCoId)
        val currentUser = JSUserWrapper(userProvider.getCurrentUser(server))
        currentUser.currentUserLocationProvider =
            JSUserLocationProvider(positionsRepository)
        currentUser.currentUserPrivilegeProvider = JSUserDirectionPrivilegeProvider(privilege)
        currentUser.resourceProvider = streamlineResourceProvider
        val ctx = JSCustomContext(server).apply {
            // Null when no parent data was given or the parent's custom object could not be
            // loaded.
            parent = getParent(server, parentInstance, parentInstanceFields)
            this.currentUser = (currentUser)
            this.networkManager = this@JSEnvironmentBuilderForFormRelatedItem.networkManager
        }
        val jsEnvironmentBuilder = JSEnvironmentCore.Builder(server)
        // Scripts reach the whole context, including user, parent and network manager, through
        // this one field.
        jsEnvironmentBuilder.insertJSField("ctx", ctx)
        return jsEnvironmentBuilder.buildEnvironment()
    }

    private fun getParent(
        server: String,
        parentInstance: CustomInstance?,
        parentInstanceFields: List<CField>?
    ): JSCustomInstanceWrapper? {
        return try {
            // Both the instance and its field list are required; with either missing there is no
            // parent.
            if ((parentInstance == null) || (parentInstanceFields == null)) return null
            // The custom object definition is looked up by the parent's coID on the same server.
            val custom = coProvider.getCustomBy(parentInstance.coID, server)
            JSCustomInstanceWrapper(server, custom, parentInstanceFields, parentInstance)
        } catch (exception: Exception) {
            logger.toError(exception)
            null
        }
    }
}
