/*
 * Builds the script-side parent object for a given instance and view id.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.streamline.co_core.CustomInstance

interface JSUiParentObjectCreator {
    fun create(
        server: String,
        coId: Int,
        parentInstance: CustomInstance?,
        parentViewId: Int?
    ): Any
}
