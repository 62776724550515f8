/*
 * Base JSUiObject whose attributes, parent, type, execType and mode all answer Undefined, so
 * subclasses override only what they need.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.streamline.domain.js.JSUiObject

import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

open class JSUiObjectDefault : JSUiObject {
    override fun getAttributes(): Scriptable = Undefined.SCRIPTABLE_UNDEFINED
    override fun getParent(): Any = Undefined.instance
    override val type: Any get() = Undefined.instance
    override val execType: Any get() = Undefined.instance
    override val mode: Any get() = Undefined.instance
}
