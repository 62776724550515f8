/*
 * Turns a parent instance and view id into a JSUiParentObject for scripts, and works out its type,
 * its mode and the ids of the level above. The grandparent instance comes from the instance
 * itself, while the grandparent view id is read from the navigation stack. View types are looked
 * up through the resource provider.
 */
package com.lanberix.streamline.co_js.wrapper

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

    override fun create(
        server: String,
        coId: Int,
        parentInstance: CustomInstance?,
        parentViewId: Int?
    ): Any {
        // With neither an instance nor a view there is no parent, so scripts receive undefined.
        if (parentInstance == null && parentViewId == null) {
            return Undefined.instance
        }

        val grandparentInstance = parentInstance?.parentInstance
        val grandparentViewId = getGrandparentViewId()

        return JSUiParentObject(
            server,
            coId,
            grandparentInstance,
            grandparentViewId,
            getParentType(parentInstance, server, coId, parentViewId),
            Undefined.instance,
            getParentMode(parentInstance)
        )
    }

    /**
     * Reads the page at index pagesStackSize - 2. Only a CustomInstancesFragment whose
     * specified_view argument is set yields an id: an argument of 7 gives 7, and a missing
     * argument gives null. The result does not depend on how far up the chain the current level
     * is.
     */
    private fun getGrandparentViewId(): Int? {
        val previousPage = getPreviousPage()
        if (previousPage != null) {
            return when (previousPage.pageClassName) {
                CustomInstancesFragment::class.java -> {
                    // -1 means that no view was specified
                    val viewId = previousPage.arguments.getInt("specified_view", -1)
                    return if (viewId != -1) viewId else null
                }
                else -> null
            }
        }

        return null
    }

    private fun getPreviousPage(): NavigationPage? {
        // Fewer than two pages means there is no earlier page. With a size of 3, index 1 is read.
        return when (navigationManager.pagesStackSize < 2) {
            true -> null
            false -> navigationManager.stack[navigationManager.pagesStackSize - 2]
        }
    }

    private fun getParentType(
        parentInstance: CustomInstance?,
        server: String,
        coId: Int,
        parentViewId: Int?
    ): Any {
        // A parent instance always makes the type "form". Otherwise the type comes from the view.
        return if (parentInstance != null) {
            "form"
        } else {
            getJsTypeFromView(server, coId, parentViewId)
        }
    }

    private fun getJsTypeFromView(server: String, coId: Int, parentViewId: Int?): Any {
        if (parentViewId == null) {
            return Undefined.instance
        }

        return getJsType(getParentView(server, coId, parentViewId)?.type)
    }

    private fun getParentView(server: String, coId: Int, parentViewId: Int): CustomView? {
        return try {
            viewsProvider.getResource(server, coId, parentViewId)
        } catch (e: StatusException) {
            null
        }
    }

    private fun getJsType(viewType: CustomViewType?): Any {
        // Only grid and map views get a type string. Other types, and null, map to undefined.
        return when (viewType) {
            CustomViewType.CLIENT -> "view_grid"
            CustomViewType.MAP, CustomViewType.MAP_CO2 -> "view_map"
            else -> Undefined.instance
        }
    }

    private fun getParentMode(parentInstance: CustomInstance?): Any {
        return if (parentInstance != null) {
            "full"
        } else Undefined.instance
    }

}
