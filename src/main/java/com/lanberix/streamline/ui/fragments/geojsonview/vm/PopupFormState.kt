/*
 * Models whether the popup form is closed or open. An open form carries the model and instance
 * ids, a full-size flag and an optional instance.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.co_core.CustomInstance

/**
 * State of the popup form.
 */
sealed class PopupFormState {
    object Closed : PopupFormState()

    /**
     * full is a var, so changing it also changes what equals and hashCode return.
     */
    data class Opened(
        val modelId: Int = 0,
        val instanceId: Int = 0,
        var full: Boolean = true,
        val customInstance: CustomInstance? = null
    ) : PopupFormState()

    companion object {
        const val STATE_EXPANDED_ORDINAL = 3
        const val STATE_COLLAPSED_ORDINAL = 4
        const val STATE_HIDDEN_ORDINAL = 5
    }
}
