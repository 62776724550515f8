/*
 * Callback receiving the picked reference value, or null.
 */
package com.lanberix.streamline.ui.dialog.reference.vm

import com.lanberix.streamline.co_core.ext.ReferenceValue

fun interface OnRecordSelectListener {
    fun onSelect(referenceValue: ReferenceValue?)
}
