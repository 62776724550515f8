/*
 * Routes a script call to open a model's view to either a location picker or a record picker. The
 * three-argument openView chooses the route. Blank model and view with options go to the map
 * picker. Otherwise findView checks that the model exists and passes its access script and the
 * permission check, then returns the named view or the first client view that canOpenView accepts.
 * A view of type MAP_CO2 also goes to the map picker, and MODEL_SELECTION_KEY skips the view
 * lookup entirely.
 */
package com.lanberix.streamline.co_js.ui_utils

import com.lanberix.streamline.R
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.js.JSEnvironment
import org.mozilla.javascript.NativeObject

class OpenViewDelegateImpl(
    private val coProvider: COProvider,
    private val viewProvider: CustomViewProvider,
    private val serverProvider: MultiServerProvider,
    private val l10n: L10NProvider,
    private val permissionProvider: CustomPermissionProvider,
    private val recordPicker: RecordPicker,
    private val locationPicker: LocationPicker
) : OpenViewDelegate {

    override fun openView(): Any? {
        throw IllegalArgumentException("p.uiUtils.openView: model is required parameter")
    }

    @Throws(StatusException::class)
    override fun openView(modelAlias: String?): Any? {
        return openView(modelAlias, null, null)
    }

    @Throws(StatusException::class)
    override fun openView(modelAlias: String?, viewAlias: String?, options: NativeObject?): Any? {
        // When options lack "mode", it is set to "picker" before routing, so both pickers see a
        // mode; the caller's options object is changed in place.
        if (options != null) {
            if (!options.containsKey("mode")) {
                options.put("mode", options, "picker")
            }
        }

        // The literal text "undefined" counts as empty just like null or blank, for both model and
        // view aliases.
        val isEmptyModel = modelAlias.isNullOrBlank() || modelAlias == "undefined"
        val isEmptyView = viewAlias.isNullOrBlank() || viewAlias == "undefined"

        // Map without model and view
        if (isEmptyModel && isEmptyView && options != null) {
            return locationPicker.pickLocation(options)
        }

        if (isEmptyModel) {
            throw IllegalArgumentException("p.uiUtils.openView: model is required parameter")
        }

        val host = serverProvider.defaultHost

        // For MODEL_SELECTION_KEY no model lookup or access check runs; view stays null and
        // pickRecord receives "" as the view alias.
        val view: CustomView? = if (modelAlias != MODEL_SELECTION_KEY) {
            findView(host, modelAlias, viewAlias).also { foundedView ->
                if (foundedView.type == CustomViewType.MAP_CO2) {
                    // This return leaves openView itself from inside the also lambda, so a MAP_CO2
                    // view never reaches pickRecord.
                    return locationPicker.pickLocation(options)
                }
            }
        } else null

        return recordPicker.pickRecord(
            host,
            modelAlias,
            view?.alias ?: "",
            options
        )
    }

    /**
     * Throws IllegalArgumentException for an unknown model, denied access, a missing named view or
     * no usable view; the model's access script runs before the permission provider, and both must
     * pass.
     */
    private fun findView(host: String, modelAlias: String?, viewAlias: String?): CustomView {
        val customObject = getCustomObject(host, modelAlias)
            ?: throw IllegalArgumentException("p.uiUtils.openView(modelAlias: $modelAlias) model not found")

        val environment = JSEnvironmentHelper.makeForCO(host, customObject )
        if (!hasAccessToCO(customObject, environment)) {
            throw IllegalArgumentException(l10n.getStringFor(R.string.link_forbidden_by_privileges))
        }
        if (!permissionProvider.hasAccessPermission(environment, host, customObject)){
            throw IllegalArgumentException(l10n.getStringFor(R.string.link_forbidden_by_privileges))
        }

        // A non-blank view alias is fetched directly and is not filtered by canOpenView; only the
        // fallback path applies those checks.
        return if (viewAlias?.isNotBlank() == true) {
            viewProvider.getView(host, customObject.id, viewAlias) ?: throw IllegalArgumentException(
                "p.uiUtils.openView(coId: ${customObject.id}, viewAlias: $viewAlias) view not found"
            )
        } else {
            getFirstAvailableClientView(host, customObject.id, environment) ?: throw IllegalArgumentException(
                "p.uiUtils.openView(modelAlias: $modelAlias) no available views"
            )
        }
    }

    private fun hasAccessToCO(customObject: CustomObject, environment: JSEnvironment): Boolean {
        return JSEnvironmentHelper.compileScriptSafe(environment, customObject.accessScript)
    }

    /**
     * A NoSuchElementException from the provider becomes null, so findView reports "model not
     * found" instead of propagating it.
     */
    private fun getCustomObject(host: String, alias: String?): CustomObject? {
        return if (alias.isNullOrBlank()) {
            null
        } else {
            try {
                coProvider.getCustomBy(alias, host)
            } catch (e: NoSuchElementException) {
                null
            }
        }
    }

    private fun getFirstAvailableClientView(
        host: String,
        coId: Int,
        environment: JSEnvironment
    ): CustomView? {
        // The order returned by getResources decides which view wins when several qualify.
        return viewProvider.getResources(host, coId)
            .firstOrNull { view: CustomView ->
                canOpenView(view, environment)
            }
    }

    /**
     * Only CLIENT views pass. A non-blank visibility rule, evaluated in the environment, decides
     * the result instead of the isVisible flag.
     */
    private fun canOpenView(view: CustomView, environment: JSEnvironment): Boolean {
        if (view.type != CustomViewType.CLIENT) {
            return false
        }

        if (!hasAccess(view, environment)) {
            return false
        }

        if (view.type != CustomViewType.NOTIFICATION_PANEL && !view.visibilityRule.isNullOrBlank()) {
            return environment.compileScript(view.visibilityRule)
        }

        return view.isVisible
    }

    private fun hasAccess(
        view: CustomView,
        environment: JSEnvironment
    ): Boolean {
        // A view aliased "__first" is never chosen, and a view with a null or empty condition
        // script is rejected too, so only a true condition script admits a view.
        if (INACCESSIBLE_CUSTOM_VIEW_ALIAS == view.alias) {
            return false
        }

        return if (view.conditionScript != null && view.conditionScript!!.isNotEmpty()) {
            JSEnvironmentHelper.compileScriptSafe(environment, view.conditionScript)
        } else {
            false
        }
    }

    /**
     * The options-only overload goes straight to the location picker without adding a mode.
     */
    override fun openView(options: NativeObject?): Any? {
        return locationPicker.pickLocation(options)
    }

    companion object {
        private val INACCESSIBLE_CUSTOM_VIEW_ALIAS : String = "__first"
        const val MODEL_SELECTION_KEY: String = "__model_selection"
    }
}
