/*
 * Holds progress indicator state; hiding it sends isShowing false with an empty message.
 */
package com.lanberix.streamline.ui.fragments.base

data class ProgressData(
    val isShowing: Boolean,
    val message: String,
    val cancelable: Boolean = false,
    val cancelAction: (() -> Unit)? = null,
)
