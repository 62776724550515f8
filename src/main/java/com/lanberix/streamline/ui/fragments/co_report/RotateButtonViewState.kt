/*
 * Lists the three states of a rotate button: invisible, portrait or landscape.
 */
package com.lanberix.streamline.ui.fragments.co_report

enum class RotateButtonViewState {
    INVISIBLE,
    PORTRAIT,
    LANDSCAPE
}
