/*
 * Declares how scripts ask for a location pick from an options object.
 */
package com.lanberix.streamline.co_js.ui_utils

import org.mozilla.javascript.NativeObject

interface LocationPicker {

    fun pickLocation(options: NativeObject?): Any?
}
