/*
 * Callbacks that open a popup form by record ids or by instance, or close it.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm.actions

import com.lanberix.streamline.co_core.CustomInstance

interface PopupFormListener {
    fun openPopupForm(ids: RecordIdsPair)
    fun openPopupForm(customInstance: CustomInstance)
    fun closePopupForm()
}
