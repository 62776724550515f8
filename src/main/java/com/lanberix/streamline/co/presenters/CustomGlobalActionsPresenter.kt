/*
 * Declares handling of a trigger key press and a callback run after login.
 */
package com.lanberix.streamline.co.presenters

interface CustomGlobalActionsPresenter {
    fun onKeyDown(mcTrigger: MCTriggers) : Boolean
    fun afterLogin()
}
