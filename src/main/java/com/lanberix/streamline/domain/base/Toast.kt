/*
 * Message shown to the user; the title defaults to empty.
 */
package com.lanberix.streamline.domain.base

data class Toast(
    val title: String = "",
    val message: String,
    val type: ToastType
)
