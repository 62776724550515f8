/*
 * Builds the list of view buttons for a model view and decides whether new records may be created
 * there. getAvailableActions loads the model's custom actions for a server and keeps view buttons
 * meant for the main view. When ConfigHelper.isCo1 is true, it adds or strips the built-in
 * "sysdef_new" action according to createAllowed. It then keeps only actions whose condition
 * script passes in a JavaScript environment made for the same server, model and view, sorts them
 * by order and maps them to domain actions. Each method releases the JavaScript environment it
 * creates.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.delegates.COMetaTranslatorImpl
import com.lanberix.streamline.co.providers.CustomActionProvider
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionIcon
import com.lanberix.streamline.co_core.action.CustomActionType
import com.lanberix.streamline.co_core.action.CustomActionViewMode
import com.lanberix.streamline.co_core.mapper.toDomain
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.domain.action.ModelViewActionsRetriever
import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault

class ModelViewActionsRetrieverDefault: ModelViewActionsRetriever {
    /**
     * Resolved once per retriever, while the action provider and translator are looked up again on
     * every getAvailableActions call.
     */
    private val permissionProvider: CustomPermissionProvider =
        DependencyInjector.getInstance(CustomPermissionProvider::class.java)

    override suspend fun getAvailableActions(
        server: String,
        model: ModelDefault,
        view: ModelViewDefault
    ): List<Action> {
        val actionProvider = DependencyInjector.getInstance(CustomActionProvider::class.java)
        val coMetaTranslator = DependencyInjector
            .getInstance(COMetaTranslatorImpl::class.java)

        var customActions: List<CustomAction> = actionProvider.getResources(server, model.id)
        customActions =
            customActions.filter{ it.type==CustomActionType.VIEW_BUTTON && acceptableByViewMode(it) }
        val createAllowed = createAllowed(server, model, view)
        if (ConfigHelper.isCo1()) {
            if (createAllowed) {
                // Adds the built-in New action only when the provider did not already supply one
                // with that alias, so the list never holds two.
                if (customActions.none { it.alias == "sysdef_new" }) {
                    val sysNew = CustomAction(-9876, "sysdef_new", "New", CustomActionIcon.CREATE, "true")
                    sysNew.server = server
                    // Int.MIN_VALUE makes the built-in action sort before every provider action in
                    // the ordering step below.
                    sysNew.order = Int.MIN_VALUE
                    sysNew.coID = model.id
                    sysNew.type = CustomActionType.VIEW_BUTTON
                    coMetaTranslator.translateActionName(sysNew)
                    customActions = customActions + sysNew
                }
            } else {
                // When creating is not allowed, any provider-supplied action with the "sysdef_new"
                // alias is removed as well.
                customActions = customActions.filter { !it.alias.equals("sysdef_new") }
            }
        }
        val jsEnvironment = JSEnvironmentHelper.makeFor(server, model, view)
        // Actions with a null condition are dropped. Kotlin's filter is eager, so every condition
        // is evaluated before the release below. The built-in action's condition is the script
        // "true".
        customActions = customActions.filter { it.condition != null && jsEnvironment.compileScript(it.condition) }
        jsEnvironment.release()
        // sortedWith is a stable sort, so actions with equal order keep the order they had after
        // filtering.
        customActions = customActions.sortedWith(compareBy(CustomAction::order))
        return customActions.map { customAction -> customAction.toDomain() }
    }

    override fun createAllowed(server: String, model: ModelDefault, view: ModelViewDefault): Boolean {
        val jsEnvironment = JSEnvironmentHelper.makeFor(server, model, view)
        // The finally block releases the environment even if canCreate throws.
        try {
            return permissionProvider.canCreate(jsEnvironment, server, model.id)
        } finally {
            jsEnvironment.release()
        }
    }

    /**
     * An action with no viewMode is always accepted. Otherwise it passes only when a view mode
     * that has just mainView set reports that it contains the action's view mode.
     */
    private fun acceptableByViewMode(customAction: CustomAction): Boolean {
        val mainViewMode = CustomActionViewMode()
        mainViewMode.mainView = true
        return if (customAction.viewMode != null) mainViewMode.contains(customAction.viewMode) else true
    }
}
