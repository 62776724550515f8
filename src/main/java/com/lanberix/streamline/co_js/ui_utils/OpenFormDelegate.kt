/*
 * Declares the three openForm overloads a script can call; options defaults to null.
 */
package com.lanberix.streamline.co_js.ui_utils

import org.mozilla.javascript.NativeObject

interface OpenFormDelegate {

    fun openForm(): Any?
    fun openForm(modelAlias: String?): Any?
    @Throws(InterruptedException::class)
    fun openForm(modelAlias: String?, recordAttributes: NativeObject?, options: NativeObject? = null): Any?

}
