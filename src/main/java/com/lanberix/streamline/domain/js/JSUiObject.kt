/*
 * Koin-aware interface for a UI object exposed to scripts; getValue and getAction return
 * JavaScript undefined (Rhino's Undefined.instance) unless overridden.
 */
package com.lanberix.streamline.domain.js

import org.koin.core.KoinComponent
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

interface JSUiObject: KoinComponent {
    fun getValue(key: String): Any? {
        return Undefined.instance
    }
    fun getParent(): Any
    fun getAttributes(): Scriptable
    val type: Any
    val execType: Any
    val mode: Any
    fun getAction(): Any {
        return Undefined.instance
    }
}
