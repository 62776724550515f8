/*
 * Contract for showing a record picker for a server, model and view alias, with optional script
 * options.
 */
package com.lanberix.streamline.co_js.ui_utils

import com.lanberix.streamline.core.exception.StatusException
import org.mozilla.javascript.NativeObject

interface RecordPicker {
    @Throws(StatusException::class)
    fun pickRecord(
        server: String,
        modelAlias: String?,
        viewAlias: String,
        options: NativeObject?
    ): Any?
}
