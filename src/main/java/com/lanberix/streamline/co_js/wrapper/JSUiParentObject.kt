/*
 * Represents one ancestor level of a UI object for scripts. getParent asks the injected creator to
 * build the next level up from the stored instance and view id, and it builds a new object on each
 * call.
 */
package com.lanberix.streamline.co_js.wrapper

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

    private val attributes: Scriptable = NativeObject().apply {
        // A missing view id is exposed to scripts as -1.
        put("id", this, parentViewId ?: -1)
    }

    override fun getParent(): Any = creator.create(server, coId, parentInstance, parentViewId)

    override fun getAttributes(): Scriptable = attributes

}
