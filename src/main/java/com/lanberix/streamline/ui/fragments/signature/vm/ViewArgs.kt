/*
 * Holds what setArguments reads: server, object id, the signature field, current fill parameters,
 * already modified ids and a read-only flag.
 */
package com.lanberix.streamline.ui.fragments.signature.vm

import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.field.CFSignature

data class ViewArgs(
    val server: String,
    val coId: Int,
    val signature: CFSignature,
    val dynamics: List<CustomFillParameter>,
    val modifiedFieldIds: Set<Int>,
    val isReadOnly: Boolean
)
