/*
 * Single-method callback receiving the selected reference value, possibly null.
 */
package com.lanberix.streamline.ui.dialog.global_reference.vm

import com.lanberix.streamline.co_core.ext.ReferenceValue

fun interface OnRecordSelectListener {

    fun onSelect(referenceValue: ReferenceValue?)
}
