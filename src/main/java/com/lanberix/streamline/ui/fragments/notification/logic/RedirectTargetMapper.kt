package com.lanberix.streamline.ui.fragments.notification.logic

import com.lanberix.streamline.co_core.action.CustomActionResultTarget

object RedirectTargetMapper {
    /**
     * Null or any value other than FORM and VIEW becomes UNDEFINED. For example, null maps to
     * UNDEFINED, and VIEW maps to VIEW.
     */
    fun map(target: CustomActionResultTarget?): RedirectTarget {
        return when(target) {
            CustomActionResultTarget.FORM -> RedirectTarget.FORM
            CustomActionResultTarget.VIEW -> RedirectTarget.VIEW
            else -> RedirectTarget.UNDEFINED
        }
    }
}
