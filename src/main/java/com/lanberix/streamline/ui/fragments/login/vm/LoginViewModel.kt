/*
 * Defines what a login screen's view model must provide. It exposes read-only state for
 * connectivity, the auth URI and whether a login is running. It offers lifecycle-bound observers
 * for UI data, login progress and view state. It has two login entry points, one by SSO session
 * and one by user login and password, plus forgot-password.
 */
package com.lanberix.streamline.ui.fragments.login.vm

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.base.MvvmViewModel

abstract class LoginViewModel(
    l10n: L10NProvider,
    navigationManager: NavigationManager
) : MvvmViewModel(l10n, navigationManager) {

    abstract val isConnectedToInternet: Boolean

    abstract val authUri: Uri

    abstract val isLoginInProgress: Boolean

    abstract fun observeUIData(owner: LifecycleOwner, onChanged: (UIData) -> Unit)

    abstract fun observeLoginProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit)

    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (LoginViewState) -> Unit)

    abstract fun login(ssoSession: String)

    abstract fun login(userLogin: String, userPassword: String)

    abstract fun forgotPassword()

}
