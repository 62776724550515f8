/*
 * Builds context menu entries from a model's actions. init takes the server and model id from
 * ViewArgs, loads that model's actions from the repository sorted by descending order and keeps
 * the JS environment. create and has then check each MAP_CONTEXT_ITEM action's condition script in
 * that environment. Both throw UninitializedPropertyAccessException until init has run, and again
 * after release, which clears both backing fields.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm.actions

import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.domain.entity.ActionType
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ViewArgs

class FeatureContextMenuCreatorImpl(
    private val logger: Logger,
    private val modelResourcesRepository: ModelResourcesRepository,
) : FeatureContextMenuCreator {
    companion object {
        private val TAG = FeatureContextMenuCreatorImpl::class.qualifiedName
    }

    /**
     * Nullable so release can drop it; the non-null accessor below throws while it is unset.
     */
    private var _jsEnvironment: JSEnvironment? = null
    private var jsEnvironment: JSEnvironment
        get() = _jsEnvironment ?: throw UninitializedPropertyAccessException()
        set(value) {
            _jsEnvironment = value
        }

    private lateinit var server: String

    private var modelId: Int = -1

    /**
     * Stored as a mutable copy so release can clear it before nulling.
     */
    private var _modelActions: MutableList<Action>? = null
    private var modelActions: List<Action>
        get() = _modelActions ?: throw UninitializedPropertyAccessException()
        set(value) {
            _modelActions = value.toMutableList()
        }

    override fun release() {
        _modelActions?.clear()
        _modelActions = null
        _jsEnvironment?.release()
        _jsEnvironment = null
    }

    override suspend fun init(jsEnvironment: JSEnvironment, viewArgs: ViewArgs) {
        server = viewArgs.server
        modelId = viewArgs.coId

        this.jsEnvironment = jsEnvironment

        // The descending sort puts higher order first, so orders 1, 5, 3 become 5, 3, 1, and
        // create keeps that sequence.
        val modelActions = modelResourcesRepository.getActions(modelId, server)
            .sortedByDescending { it.order }

        this.modelActions = modelActions

        // The empty list is still stored above, so create returns an empty list and has returns
        // false rather than throwing.
        if (modelActions.isEmpty()) {
            logger.toDebug("$TAG create cancelled. There are no actions for modelId: $modelId | server: $server")
            return
        }
    }

    override suspend fun create(): List<ContextMenuItem> {
        // Each distinct condition script is evaluated only once per call
        val simpleCache = mutableMapOf<String?, Boolean>()

        return modelActions.filter { it.type == ActionType.MAP_CONTEXT_ITEM }
            .filter { simpleCache.getOrPut(it.condition) { it.isValid(jsEnvironment) } }
            .map { it.createContextMenuItem() }
            .also { simpleCache.clear() }
    }

    override suspend fun has(): Boolean {
        // Each distinct condition script is evaluated only once per call
        val simpleCache = mutableMapOf<String?, Boolean>()

        return modelActions
            .any { action ->
                action.type == ActionType.MAP_CONTEXT_ITEM && simpleCache
                    .getOrPut(action.condition) { action.isValid(jsEnvironment) }
            }
            .also { simpleCache.clear() }
    }

    private fun Action.createContextMenuItem(): ContextMenuItem {
        return ContextMenuItem(
            id = id,
            name = name
        )
    }

    /**
     * Decides visibility, and the result depends only on condition, which is why create and has
     * can cache it by that text.
     */
    private fun Action.isValid(jsEnvironment: JSEnvironment): Boolean {
        return JSEnvironmentHelper.compileScriptSafe(jsEnvironment, this.condition, true, false)
    }
}
