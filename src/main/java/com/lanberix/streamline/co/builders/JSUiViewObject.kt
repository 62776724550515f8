/*
 * Exposes an instances view to Rhino scripts as a JSUiObject, turning its selected custom view,
 * action mode and related field into script values. Attributes are fixed when the object is built,
 * while type, mode and parent are recomputed on each read. The parent combines data from the view
 * with a view id taken from the previous navigation page. Values with no mapping come back as
 * Undefined.instance, so scripts see undefined.
 */
package com.lanberix.streamline.co.builders

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView
import com.lanberix.streamline.co.ui.fragments.ReferenceInstanceView
import com.lanberix.streamline.co.ui.fragments.form.FormListRTLItem
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment
import com.lanberix.streamline.co_core.action.CustomActionViewMode
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper
import com.lanberix.streamline.co_js.wrapper.JSUiParentObjectCreator
import com.lanberix.streamline.domain.js.JSUiObject
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage

import java.util.Locale

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

class JSUiViewObject(private val instancesView: CustomInstancesView) : JSUiObject {

    private val rootScope = getKoin()._scopeRegistry.rootScope
    /**
     * Resolved from the Koin root scope on first use, which is the first getParent call.
     */
    private val parentObjectCreator: JSUiParentObjectCreator by lazy {
        rootScope.get(JSUiParentObjectCreator::class, null, null)
    }
    private val navigationManager = DependencyInjector.getInstance(NavigationManager::class.java)

    /**
     * Values are captured at construction, so a later change of the selected custom view is not
     * reflected here; missing numbers default to -1.
     */
    private val attributes: Scriptable = NativeObject().apply {
        put("id", this, instancesView.selectedCustomView?.id ?: -1)
        put("name", this,instancesView.selectedCustomView?.name ?: "")
        put("type", this, instancesView.selectedCustomView?.type?.name?.toLowerCase(Locale.getDefault()) ?: "")
        put("alias", this,instancesView.selectedCustomView?.alias ?: "")
        put("order", this,instancesView.selectedCustomView?.order ?: -1)
    }

    override fun getAttributes(): Scriptable {
        return attributes
    }

    override fun getParent(): Any {
        // coId falls back to -1 when the view has no custom object, and parentViewId may be null.
        return parentObjectCreator.create(
            server = instancesView.server,
            coId = instancesView.customObject?.id ?: -1,
            parentInstance = instancesView.getParentInstance(),
            parentViewId = getParentViewId()
        )
    }

    /**
     * Only a previous page of the CustomInstancesFragment type yields an id; a stored -1 or a
     * missing specified_view key gives null.
     */
    private fun getParentViewId(): Int? {
        val parentPage: NavigationPage = previousPage ?: return null
        if (parentPage.pageClassName != CustomInstancesFragment::class.java) return null
        return parentPage.arguments.getInt(
            "specified_view",
            -1
        ).takeIf { it != -1 }
    }

    private val previousPage: NavigationPage?
        get() {
            // At least two entries are needed; with three pages the index is 3 - 2 = 1, the entry
            // just below the last.
            if (navigationManager.getPagesStackSize() < 2) return null
            return navigationManager.stack[(navigationManager.getPagesStackSize() - 2)]
        }

    override val type: Any
        get() {
            // Unlike the type attribute, which holds the lowercased enum name, this maps to script
            // view kinds.
            return when (instancesView.selectedCustomView?.type) {
                CustomViewType.CLIENT -> "view_grid"
                CustomViewType.MAP, CustomViewType.MAP_CO2 -> "view_map"
                else -> { Undefined.instance }
            }
        }

    override val execType: Any
        get() = Undefined.instance

    override val mode: Any
        get() = getJSUiObjectMode(instancesView.actionViewMode)

    private fun getJSUiObjectMode(actionViewMode: CustomActionViewMode): Any {
        // Flags are checked in order, so a mode with both mainView and relatedView set reports
        // main_view.
        return when {
            actionViewMode.mainView -> { "main_view" }
            actionViewMode.relatedView -> { "rel_list" }
            actionViewMode.rtl -> { "rtl" }
            else -> Undefined.instance
        }
    }

    fun getRelatedField(): Any {
        // FormListRTLItem is tried before ReferenceInstanceView; if neither matches or the field
        // is null, scripts get undefined.
        val relatedField: CField? = (instancesView as? FormListRTLItem)?.field
            ?: (instancesView as? ReferenceInstanceView)?.relatedField
        return relatedField?.let { JSCustomFieldWrapper(instancesView.server, it) } ?: Undefined.instance
    }
}
