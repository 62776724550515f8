/*
 * Gives scripts a view of a UI element's parent: type, exec type and mode are fixed when built,
 * while each read of parent asks the injected creator for the next level up.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.domain.js.JSUiObject
import org.koin.core.inject
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

class JSUiParentObject(
        private val server: String,
        private val coId: Int,
        private val parentInstance: CustomInstance?,
        private val parentViewId: Int?,
        override val type: Any,
        override val execType: Any,
        override val mode: Any
    ) : JSUiObject {

    private val creator: JSUiParentObjectCreator by inject()

    override val parent: Any
        get() = creator.create(server, coId, parentInstance, parentViewId)

    override val attributes: Scriptable = NativeObject().apply {
        // A missing view id appears as -1.
        put("id", this, parentViewId ?: -1)
    }
}
