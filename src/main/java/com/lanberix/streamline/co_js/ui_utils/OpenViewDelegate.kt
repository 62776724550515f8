/*
 * Declares four openView overloads: no arguments, a model alias, alias with view alias and
 * options, or options alone; the two alias forms may throw StatusException.
 */
package com.lanberix.streamline.co_js.ui_utils

import com.lanberix.streamline.core.exception.StatusException
import org.mozilla.javascript.NativeObject

interface OpenViewDelegate {

    fun openView(): Any?
    @Throws(StatusException::class)
    fun openView(modelAlias: String?): Any?
    @Throws(StatusException::class)
    fun openView(modelAlias: String?, viewAlias: String?, options: NativeObject?): Any?
    fun openView(options: NativeObject?): Any?

}
