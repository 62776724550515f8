/*
 * Builds the script-facing parent object from server, object id, instance and view id.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.co_core.CustomInstance

interface JSUiParentObjectCreator {
    fun create(server: String, coId: Int, parentInstance: CustomInstance?, parentViewId: Int?): Any
}
