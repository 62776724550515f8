/*
 * Runs the login screen. On construction it reads configuration and logo files into a UIData
 * snapshot and publishes it through LiveData. Observe methods let a fragment watch that data, the
 * login-in-progress flag and one-off view-state events. Credential and SSO logins each launch a
 * LoginProcess in viewModelScope with a shared progress listener. That listener feeds the progress
 * LiveData and emits AFTER_LOGIN when the process reports completion. Failed checks become toasts
 * titled by type, forgot-password checks connectivity and a config flag before navigating, and the
 * SSO authorization URI is assembled lazily from configuration.
 */
package com.lanberix.streamline.ui.fragments.login.vm

import android.net.Uri
import android.text.TextUtils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.LogoProvider
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StorageManager
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage
import com.lanberix.streamline.ui.fragments.ForgotPasswordFragment
import com.lanberix.streamline.ui.fragments.SingleLiveEvent

import kotlinx.coroutines.launch

/**
 * l10n and navigationManager are not stored here; they are handed to the base class, and login and
 * forgotPassword reach them as inherited members.
 */
class LoginViewModelImpl (
    private val logger: Logger,
    l10n: L10NProvider,
    navigationManager: NavigationManager,
    private val configProvider: ConfigProvider,
    private val logoProvider: LogoProvider,
    private val storageManager: StorageManager,
    private val networkManager: NetworkManager,
    private val userProvider: UserProvider

) : LoginViewModel(l10n, navigationManager) {

    private val TAG: String? = LoginViewModelImpl::class.qualifiedName

    companion object {
        private const val SETTINGS_SSO_ENABLED = "settingsSSOCustomEnabled"
        private const val SETTINGS_SSO_CUSTOM_NAME = "settingsSSOCustomName"
        private const val SETTINGS_SSO_CUSTOM_ICON = "settingsSSOCustomIcon"
        private const val SETTINGS_SSO_AUTH_URL = "settingsSSOCustomAuthURL"
        private const val SETTINGS_SSO_CALLBACK_URL = "settingsSSOCustomCallBackURL"
        private const val SETTINGS_SSO_CLIENT_ID = "settingsSSOCustomClientID"
        private const val SETTINGS_HIDE_USERNAME_PASSWORD = "settingsHideUserNamePassword"
        private const val SETTINGS_FORGOT_PASSWORD = "settingsForgotPassword"
    }
    private val _uiData: MutableLiveData<UIData> = MutableLiveData<UIData>()
    private val _isLoginInProgress: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    private val _viewState: SingleLiveEvent<LoginViewState> = SingleLiveEvent<LoginViewState>()

    // SSO authorization request URI built from the custom SSO settings
    override val authUri: Uri by lazy {
        // Evaluated once, on first access; the three settings are read at that moment, and later
        // configuration changes do not alter the cached URI.
        val authUrl = configProvider.getStringBy(SETTINGS_SSO_AUTH_URL)
        val callBackUrl = configProvider.getStringBy(SETTINGS_SSO_CALLBACK_URL)
        val clientId = configProvider.getStringBy(SETTINGS_SSO_CLIENT_ID)
        // Any query already on the auth URL is kept, and the four parameters are appended after
        // it, with response_type fixed to code as in an OAuth authorization-code request.
        Uri.parse(authUrl).buildUpon().appendQueryParameter("redirect_uri", callBackUrl)
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("state", "FUtasITJveTYYBGWs0PMfg")
            .build()
    }


    /**
     * Kotlin runs property initializers and init blocks in source order, and initUIData writes
     * _uiData, so this block must stay below that declaration; progressListener is still unset
     * here but is not needed until login.
     */
    init {
        initUIData()
    }

    /**
     * Shared by every LoginProcess started here; assigning a LiveData value must happen on the
     * main thread, so the process has to invoke these callbacks there.
     */
    private val progressListener: ProgressListener = object : ProgressListener  {
        override fun onProgressChanged(inProgress: Boolean) {
            _isLoginInProgress.value = inProgress
        }

        override fun onProgressCompleted() {
           // Delivered to whoever subscribed through observeViewState.
           _viewState.value = LoginViewState.AFTER_LOGIN
        }
    }

    override fun observeUIData(owner: LifecycleOwner, onChanged: (UIData) -> Unit) {
        _uiData.observe(owner) { onChanged(it) }
    }

    /**
     * Reads false until a progress callback first sets the LiveData.
     */
    override val isLoginInProgress: Boolean
        get() = _isLoginInProgress.value ?: false

    override fun observeLoginProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        _isLoginInProgress.observe(owner) { onChanged(it) }
    }

    override fun observeViewState(owner: LifecycleOwner, onChanged: (LoginViewState) -> Unit) {
        _viewState.observe(owner) { onChanged(it) }
    }

    /**
     * Fills one UIData completely and publishes it with a single assignment, so observers never
     * receive a half-filled object.
     */
    private fun initUIData() {
        val uiData: UIData = UIData()
        initLogos(uiData)

        uiData.lastLoggedUserName = configProvider.getStringBy("last_logged_user", false)
        uiData.isHideUserName = configProvider.getBoolBy(SETTINGS_HIDE_USERNAME_PASSWORD)
        uiData.ssoName = configProvider.getStringBy(SETTINGS_SSO_CUSTOM_NAME)
        uiData.ssoIcon = configProvider.getStringBy(SETTINGS_SSO_CUSTOM_ICON)
        uiData.ssoEnabled = configProvider.getBoolBy(SETTINGS_SSO_ENABLED)
        uiData.hasForgotPassword = configProvider.getBoolBy(SETTINGS_FORGOT_PASSWORD)
        _uiData.value = uiData
    }
    /**
     * Each logo path is set only when its file exists in storage; otherwise that field keeps the
     * value UIData starts with. File names are requested only after logoProvider.init().
     */
    private fun initLogos(uiData: UIData) {
        logoProvider.init()
        val partnerLogo = logoProvider.getPartnerLogoFileName()
        val isPartnerLogoExists = storageManager.isFileExist(partnerLogo)
        if (isPartnerLogoExists) {
            val partnerLogoFile = storageManager.getFile(partnerLogo)
            uiData.partnerLogo = partnerLogoFile.absolutePath
        }
        val customerLogo = logoProvider.getCustomerLogoFileName()
        val isCustomerLogoExists = storageManager.isFileExist(customerLogo)
        if (isCustomerLogoExists) {
            val customerLogoFile = storageManager.getFile(customerLogo)
            uiData.customerLogo = customerLogoFile.absolutePath
        }
    }

    override fun login(userLogin: String, userPassword: String) {
        // TextUtils.isEmpty is true only for null or zero length, so a whitespace-only login such
        // as " " passes this check.
        if (TextUtils.isEmpty(userLogin) || TextUtils.isEmpty(userPassword)) {
            showToast(
                ToastType.WARNING,
                l10n.getStringFor(R.string.error_empty_login_password)
            )
        } else {
            // Credentials are turned away with a warning while a logout is still running.
            if (userProvider.isLogoutInProgress()) {
                showToast(
                    ToastType.WARNING,
                    l10n.getStringFor(R.string.error_cannot_login_during_logout)
                )
            } else {
                // Launched in viewModelScope, so the login coroutine is cancelled when this
                // ViewModel is cleared.
                viewModelScope.launch{
                    val loginProcess: LoginProcess = LoginProcess()
                    loginProcess.login = userLogin
                    loginProcess.password = userPassword
                    loginProcess.progressListener = progressListener
                    loginProcess.execute()
                }
            }
        }
    }

    /**
     * Unlike the credentials overload, this skips the empty-input and logout checks and hands the
     * session straight to LoginProcess.
     */
    override fun login(ssoSession: String) {
        viewModelScope.launch {
            val loginProcess: LoginProcess = LoginProcess()
            loginProcess.ssoSession = ssoSession
            loginProcess.progressListener = progressListener
            loginProcess.execute()
        }
    }

    override fun forgotPassword() {
        logger.toInfo("'Forgot Password' btn clicked")
        // Connectivity is checked first, so an offline user gets the offline warning even when
        // password recovery is also disabled.
        if (!networkManager.isInternetAvailable()) {
            showToast(
                ToastType.WARNING,
                l10n.getStringFor(R.string.error_not_available_in_offline)
            )
            return
        }
        // A disabled recovery setting is reported as an error, not a warning like the offline
        // case.
        if (!configProvider.getBoolBy("password_recovery", true)) {
            showToast(
                ToastType.ERROR,
                l10n.getStringFor(R.string.error_password_recovery_disabled)
            )
            return
        }
        // The recovery page opens as a secure page with no menu and no action bar.
        navigationManager.navigateTo(
            NavigationPage.Builder().secure()
                .disableMenu()
                .hideActionBar()
                .buildForClass(ForgotPasswordFragment::class.java)
        )
    }

    private fun showToast(type: ToastType, message: String) {
        // Only INFO and WARNING get their own titles; any other type, ToastType.ERROR included,
        // falls to the else branch and is titled "Error".
        val toast: com.lanberix.streamline.domain.base.Toast = when (type) {
            ToastType.INFO -> com.lanberix.streamline.domain.base.Toast("Info", message, type)
            ToastType.WARNING ->  com.lanberix.streamline.domain.base.Toast(
                "Warning",
                message,
                type
            )

            else -> com.lanberix.streamline.domain.base.Toast(
                "Error",
                message,
                type
            )
        }
        showToast(toast)
    }
    /**
     * Backed by isConnectedToInternet, a different NetworkManager call from the
     * isInternetAvailable check used in forgotPassword.
     */
    override val isConnectedToInternet: Boolean
        get() = networkManager.isConnectedToInternet()

}
