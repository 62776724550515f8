/*
 * Extends JSUiObject with an optional Rhino NativeObject target.
 */
package com.lanberix.streamline.domain.js

import org.mozilla.javascript.NativeObject

interface JsMapItemUiObject : JSUiObject {

    val target: NativeObject?
}
