/*
 * Single-method callback interface; implementers decide what invalidate does.
 */
package com.lanberix.streamline.js

interface InvalidateActionsDelegate {
    fun invalidate()
}
