/*
 * Screen commands from the debug view model; the single value opens the CO picker.
 */
package com.lanberix.streamline.ui.fragments.debug

enum class DebugModeViewState {
    SHOW_SELECT_CO_FOR_FORCE_SYNC_DIALOG
}
