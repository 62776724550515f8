/*
 * Runs the login screen: it builds views through LoginUI, which calls back into this fragment as
 * its listener, and feeds user actions to LoginViewModel or to an SSO builder. onCreate creates
 * and connects the SSO builder, and onViewCreated subscribes to the view model's UI data, progress
 * and view state. It then shows any error passed in the arguments and tries an automatic login
 * from them. Argument-driven logins remove their keys once read, so each one is handled once.
 * onDestroy releases the SSO builder and the UI.
 */
package com.lanberix.streamline.ui.fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.navigation.NavigationPage
import com.lanberix.streamline.ui.fragments.SettingsFragment
import com.lanberix.streamline.ui.fragments.base.MvvmFragment
import com.lanberix.streamline.ui.fragments.login.vm.LoginViewModel
import com.lanberix.streamline.ui.fragments.login.vm.LoginViewState
import com.lanberix.streamline.ui.fragments.login.vm.UIData

import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginFragment : MvvmFragment(LoginFragment::class.java), LoginUIListener {

    companion object {
        /**
         * Compared with the SSO_LOGIN_ERROR argument to choose the banned-user message instead of
         * the generic one.
         */
        private const val SSO_LOGIN_ERROR__BANNED = "USER_IS_BANNED"
        const val SSO_LOGIN_FAIL = "extra_entering_sso_login_fail"
        const val SSO_USER_SESSION = "extra_entering_sso_user_session"
        const val SSO_LOGIN_ERROR = "extra_entering_sso_login_error"
        const val EXTRA_ENTERING_ERROR_MESSAGE = "extra_entering_error_message"

        /**
         * Boolean argument that makes setArguments rerun the argument login when the fragment is
         * already added.
         */
        const val EXTRA_FORCE_LOGIN_BY_ARGS = "extra_force_login_by_args"
        const val EXTRA_USERNAME = "extra_username"
        const val EXTRA_USERPASSWORD = "extra_userpassword"
    }

    override val viewModel: LoginViewModel by viewModel()
    override val title: String
        get() = l10n.getStringFor(R.string.empty_string)

    private lateinit var ssoBuilder: SSOBuilder
    /**
     * Built at construction with this fragment as its listener; its view only exists after
     * onCreateView.
     */
    private var ui: LoginUI = LoginUI(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ssoBuilder is lateinit and assigned only here, so onSSOBtnClick and onDestroy rely on
        // onCreate having run first.
        ssoBuilder = SSOBuilderImpl(requireContext(), LoggerFactory.getLogger(SSOBuilder::class.java), toastProvider)
        ssoBuilder.connect()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ui.createView(inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // registered again on the next view.
        observeUIData()
        observeLoginProgress()
        observeViewState()

        // Show error message passed through arguments.
        arguments?.let {
            if (it.containsKey(EXTRA_ENTERING_ERROR_MESSAGE)) {
                it.getString(EXTRA_ENTERING_ERROR_MESSAGE)?.let { errorMessage ->
                    if (errorMessage.isNotEmpty()) {
                        toastProvider.showError(errorMessage)
                    }
                }
            }
        }

        tryLoginByBundleArgs()
    }

    private fun observeUIData() {
        viewModel.observeUIData(viewLifecycleOwner) { uiData ->
            ui.setUserName(uiData.lastLoggedUserName)

            // Empty SSO name, icon or logos leave whatever the UI already shows.
            if (uiData.ssoName.isNotEmpty()) {
                ui.setSSOBtnText(uiData.ssoName)
            }

            if (uiData.ssoIcon.isNotEmpty()) {
                ui.setSSOBtnIcon(uiData.ssoIcon)
            }

            setLogos(uiData)
            setButtonsVisibility(uiData)
        }
    }

    private fun setLogos(uiData: UIData) {
        if (uiData.customerLogo.isNotEmpty()) {
            ui.setCustomerLogo(uiData.customerLogo)
        }

        if (uiData.partnerLogo.isNotEmpty()) {
            ui.setPartnerLogo(uiData.partnerLogo)
        }
    }

    private fun setButtonsVisibility(uiData: UIData) {
        // One flag hides the user name, password and login button together, and the divider
        // appears only when both SSO and forgot-password are shown.
        ui.setUserNameVisible(uiData.isHideUserName.not())
        ui.setPasswordVisible(uiData.isHideUserName.not())
        ui.setLoginBtnVisible(uiData.isHideUserName.not())
        ui.setForgotPasswordBtnVisible(uiData.hasForgotPassword)
        ui.setSSOBtnVisible(uiData.ssoEnabled)
        ui.setLoginDividerVisible(uiData.ssoEnabled && uiData.hasForgotPassword)
    }

    private fun observeLoginProgress() {
        viewModel.observeLoginProgress(viewLifecycleOwner) {
            // Progress true disables the controls, so a second login cannot start while one runs.
            ui.setControlsEnabled(!it)
        }
    }

    private fun observeViewState() {
        viewModel.observeViewState(viewLifecycleOwner) {
            when (it) {
                // Only AFTER_LOGIN leads to action; every other state is ignored here.
                LoginViewState.AFTER_LOGIN -> mainView.afterLogin()
                else -> {}
            }
        }
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)

        checkForceLoginByArgs(args)
    }

    private fun checkForceLoginByArgs(args: Bundle?) {
        // Before the fragment is added nothing happens here, and onViewCreated reads the same
        // arguments instead.
        if (this.isAdded) {
            if (args != null && args.getBoolean(EXTRA_FORCE_LOGIN_BY_ARGS) && !viewModel.isLoginInProgress) {
                // The flag is cleared first so a later setArguments call does not log in again.
                arguments?.remove(EXTRA_FORCE_LOGIN_BY_ARGS)
                tryLoginByBundleArgs()
            }
        }
    }

    private fun tryLoginByBundleArgs() {
        // Checked in order: SSO failure, then SSO session, then name and password; the first match
        // returns.
        if (arguments?.getBoolean(SSO_LOGIN_FAIL) == true) {
            val errorCode = arguments?.getString(SSO_LOGIN_ERROR)
            arguments?.remove(SSO_LOGIN_FAIL)
            arguments?.remove(SSO_LOGIN_ERROR)

            toastProvider.showError(
                l10n.getStringFor(
                    if (errorCode == SSO_LOGIN_ERROR__BANNED) R.string.error_sso_user_banned else R.string.error_incorrect_user_or_password
                )
            )
            return
        }

        val userSession = arguments?.getString(SSO_USER_SESSION)
        if (!userSession.isNullOrEmpty()) {
            arguments?.remove(SSO_USER_SESSION)
            viewModel.login(userSession)
            return
        }

        val userName = arguments?.getString(EXTRA_USERNAME)
        val userPassword = arguments?.getString(EXTRA_USERPASSWORD)
        // Both values must be non-empty; with only one present nothing happens and the keys
        // remain.
        if (!userName.isNullOrEmpty() && !userPassword.isNullOrEmpty()) {
            log.toTrace("Try login by data from arguments")
            arguments?.remove(EXTRA_USERNAME)
            arguments?.remove(EXTRA_USERPASSWORD)

            // Fills the fields so the screen shows the credentials being used.
            ui.setUserName(userName)
            ui.setPassword(userPassword)

            viewModel.login(userName, userPassword)
        }
    }

    override fun onLoginClick() {
        log.toInfo("'Login' btn clicked")

        // The predicate trims every char up to space, including tabs and control chars, e.g. "
        // bob\t" becomes "bob".
        viewModel.login(ui.getUserName().trim { it <= ' ' }, ui.getPassword().trim { it <= ' ' })
    }

    override fun onSSOBtnClick() {
        log.toInfo("'LoginSSO' btn clicked")

        // SSO is refused offline with an error toast, while password login has no such check here.
        if (viewModel.isConnectedToInternet.not()) {
            toastProvider.showError(l10n.getStringFor(R.string.error_not_available_sso_in_offline))
            return
        }

        ssoBuilder.login(viewModel.authUri)
    }

    override fun onPasswordDoneClick() {
        log.toInfo("Keyboard 'Done' btn clicked")

        viewModel.login(ui.getUserName().trim { it <= ' ' }, ui.getPassword().trim { it <= ' ' })
    }

    override fun onForgotPasswordClick() {
        viewModel.forgotPassword()
    }

    override fun onCrossClick() {
        ui.setUserName("")
    }

    override fun onEyeClick() {
        ui.hideShowPassword()
    }

    override fun onSettingsClick() {
        // Settings opens with the menu disabled.
        val page = NavigationPage.Builder()
            .disableMenu()
            .buildForClass(SettingsFragment::class.java)

        navigationManager.navigateTo(page)
    }

    override fun onDestroy() {
        // The SSO builder and UI are released before the base class is destroyed.
        ssoBuilder.onDestroy()
        ui.onDestroy()

        super.onDestroy()
    }
}
