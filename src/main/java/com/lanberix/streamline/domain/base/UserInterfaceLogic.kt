/*
 * Lifecycle hooks for logic that attaches to and detaches from a UI.
 */
package com.lanberix.streamline.domain.base

interface UserInterfaceLogic<in T: UserInterface> {
    fun onCreateView(ui: T)
    fun onDestroyView()
}
