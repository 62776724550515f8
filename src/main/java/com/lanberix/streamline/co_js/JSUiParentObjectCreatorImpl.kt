/*
 * Builds the script-facing parent description from the current instance or view and the navigation
 * stack. With an instance, the parent is a full-mode form; with only a view id, its type comes
 * from the stored view's type. The next level up uses the instance's own parent instance and a
 * view id read from the page beneath the top of the navigation stack.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage
import org.mozilla.javascript.Undefined

class JSUiParentObjectCreatorImpl(
    private val navigationManager: NavigationManager,
    private val viewsProvider: CustomResourceProvider<CustomView>
) : JSUiParentObjectCreator {
    /**
     * Only a previous page of CustomInstancesFragment yields a view id, taken from its
     * specified_view argument; -1 there means none.
     */
    private fun getGrandparentViewId(): Int? =
        getPreviousPage()?.run {
            if (pageClassName == CustomInstancesFragment::class.java)
                arguments.getInt("specified_view", -1).takeIf { it != -1 }
            else null
        }


    // Maps a view type to the JS type name; unknown types stay undefined.
    private fun getJsType(viewType: CustomViewType?) = when (viewType) {
        CustomViewType.CLIENT -> "view_grid"
        CustomViewType.MAP,
        CustomViewType.MAP_CO2 -> "view_map"
        else -> Undefined.instance
    }

    /**
     * No view id gives undefined; a view that cannot be loaded passes null through getJsType,
     * which also gives undefined.
     */
    private fun getJsTypeFromView(server: String, coId: Int, parentViewId: Int?): Any =
        if (parentViewId == null) Undefined.instance
        else getParentView(server, coId, parentViewId)?.let(CustomView::type).let(::getJsType)

    private fun getParentMode(parentInstance: CustomInstance?): Any = parentInstance?.let {
        return "full"
    } ?: Undefined.instance

    private fun getParentType(
        parentInstance: CustomInstance?,
        server: String,
        coId: Int,
        parentViewId: Int?
    ): Any =
        parentInstance?.let {
            return "form"
        } ?: getJsTypeFromView(server, coId, parentViewId)

    /**
     * A StatusException from the provider is treated as a missing view.
     */
    private fun getParentView(server: String, coId: Int, parentViewId: Int): CustomView? =
        try {
            viewsProvider.getResource(server, coId, parentViewId)
        } catch (e: StatusException) {
            null
        }

    /**
     * With a stack of size 3, this returns the entry at index 1, just below the top page; fewer
     * than two pages give null.
     */
    private fun getPreviousPage(): NavigationPage? =
        if (navigationManager.pagesStackSize < 2) null
        else navigationManager.stack[navigationManager.pagesStackSize - 2]


    /**
     * Returns undefined when both instance and view id are null, which ends the chain of parent
     * lookups.
     */
    override fun create(
        server: String,
        coId: Int,
        parentInstance: CustomInstance?,
        parentViewId: Int?
    ) = if ((parentInstance != null || parentViewId != null)) parentInstance?.parentInstance.let { parentParentInstance ->
        val grandparentViewId = getGrandparentViewId()
        val parentType = getParentType(parentInstance, server, coId, parentViewId)
        val parentExecType = Undefined.instance
        val parentMode = getParentMode(parentInstance)
        JSUiParentObject(server, coId, parentParentInstance, grandparentViewId, parentType, parentExecType, parentMode)
    } else Undefined.instance
}
