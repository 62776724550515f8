package com.lanberix.streamline.ui.fragments.geojsonview.vm

/**
 * Implemented by PopupFormFragment to receive events from PopupFormFragmentUI.
 */
interface PopupFormUIListener {
    /**
     * Fired on each toolbar navigation click, whichever icon is shown.
     */
    fun onPopupFormToolbarClick()
}
