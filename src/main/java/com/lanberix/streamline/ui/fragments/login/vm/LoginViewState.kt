/*
 * One-off events the login view model sends to its observers.
 */
package com.lanberix.streamline.ui.fragments.login.vm

enum class LoginViewState {
    AFTER_LOGIN,
}
