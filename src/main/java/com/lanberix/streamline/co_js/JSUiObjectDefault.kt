/*
 * Default script UI object whose properties all start as, or always return, the script undefined
 * value; subclasses can override any of them.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.domain.js.JSUiObject

import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

open class JSUiObjectDefault : JSUiObject {

    override var attributes: Scriptable = Undefined.SCRIPTABLE_UNDEFINED
    override var parent: Any = Undefined.instance

    override val mode: Any
        get() = Undefined.instance

    override val type: Any
        get() = Undefined.instance

    override val execType: Any
        get() = Undefined.instance
}
