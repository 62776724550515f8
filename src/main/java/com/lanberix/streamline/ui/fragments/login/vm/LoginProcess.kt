/*
 * Runs a login inside a progress dialog. It waits until the service has no global tasks running,
 * then logs in with the login and password, or with the SSO session when one is set. On success it
 * saves the last user's login, and the password if the save-password setting is on. It then either
 * starts session approval or marks the login complete. Failure statuses lead to the
 * change-password page, a forced version check or an error toast. The optional progressListener is
 * told when progress starts, stops and completes. The login, password and ssoSession fields must
 * be set before the dialog runs, because the background step and later callbacks read them.
 */
package com.lanberix.streamline.ui.fragments.login.vm

import android.os.Bundle
import android.text.TextUtils
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials
import com.lanberix.streamline.core.controller.LoginProvider
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.delegate.ForceCheckNewVersionForMandatoryUpdate
import com.lanberix.streamline.core.controller.delegate.OnNeedApproveSession
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage
import com.lanberix.streamline.service.StreamlineEntryPoint
import com.lanberix.streamline.ui.dialog.BaseProgressDialog
import com.lanberix.streamline.ui.fragments.ChangePasswordFragment
import com.lanberix.streamline.utils.SecureChars
import kotlinx.coroutines.delay
import java.util.concurrent.TimeUnit

class LoginProcess : BaseProgressDialog(
    LoggerFactory.getLogger(LoginProcess::class.java),
    DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java),
    DependencyInjector.getInstance(DialogProviderImpl::class.java)
) {

    /**
     * Each provider is looked up from the injector on first use, not when the dialog is built.
     */
    private val l10n: L10NProvider by lazy {
        DependencyInjector.getInstance(L10NProviderImpl::class.java)
    }
    private val loginProvider: LoginProvider by lazy {
        DependencyInjector.getInstance(LoginProviderImpl::class.java)
    }
    private val navigationManager: NavigationManager by lazy {
        DependencyInjector.getInstance(NavigationManager::class.java)
    }
    private val toastProvider: ToastProvider by lazy {
        DependencyInjector.getInstance(ToastProviderImpl::class.java)
    }

    private val userProvider: UserProvider by lazy {
        DependencyInjector.getInstance(UserProviderImpl::class.java)
    }

    private val configProvider: ConfigProvider by lazy {
        DependencyInjector.getInstance(ConfigProviderImpl::class.java)
    }

    private val multiServerProvider: MultiServerProvider by lazy {
        DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
    }

    /**
     * This is nullable, so every notification is skipped when no listener is attached.
     */
    var progressListener: ProgressListener? = null

    var login: String? = null

    var password: String? = null

    /**
     * A non-empty value switches the background step to token login and the password is ignored. A
     * null or empty value falls back to login and password.
     */
    var ssoSession: String? = null

    /**
     * The message view is emptied and hidden so that only the title shows. The cross control
     * appears after 50 seconds (50 000 ms).
     */
    init {
        setMessage("")
        setTitle(l10n.getStringFor(R.string.logging_in))
        setShowCrossInMillis(TimeUnit.SECONDS.toMillis(50))
        hideMessageView()
        setCancelOnBackButtonPress(true)
    }

    override fun onStarted() {
        super.onStarted()
        progressListener?.onProgressChanged(true)
    }

    /**
     * Login waits on a service-wide condition, so it cannot begin while other tasks run.
     */
    override suspend fun doInBackground() {
        try {
            // This polls every 3 seconds with no upper bound, so login starts only once the
            // service reports that no global tasks are running.
            while (StreamlineEntryPoint.isRunningGlobalTasks()) {
                logger.toTrace("Wait until service completes running tasks before start login")
                delay(TimeUnit.SECONDS.toMillis(3))
            }
        } catch (e: InterruptedException) {
            logger.toError(e)
            // This goes through the same teardown as a user cancel, which also quietly logs out.
            onInterrupt()
            return
        }

        if (ssoSession.isNullOrEmpty()) {
            // The provider gets its own copy of the password. That copy is wiped in finally
            // whether login succeeds or throws, and the password field itself is left untouched.
            val passwordCopy = SecureChars.copyOf(password)
            try {
                loginProvider.login(login, passwordCopy, this)
            } finally {
                SecureChars.clear(passwordCopy)
            }
        } else {
            loginProvider.loginByToken(ssoSession, this)
        }
    }

    override suspend fun onCompleted() {
        progressListener?.onProgressChanged(false)

        // If the provider ended with no logged user, nothing is saved and the listener gets no
        // completion.
        if (!userProvider.hasLoggedUser())
            return

        // The login is stored even when the password is not.
        configProvider.putString("last_logged_user", login, false)
        if (configProvider.getBoolBy("settingSavePassword")) {
            val passwordCopy = SecureChars.copyOf(password)
            try {
                configProvider.putChars("last_logged_user_password", passwordCopy, false)
            } finally {
                SecureChars.clear(passwordCopy)
            }
        }

        // An approval-pending session on the default host gives control to the approval flow. The
        // login is not marked complete and onProgressCompleted is not called.
        if (userProvider.isSessionWithNeedApproveStatus(multiServerProvider.getDefaultHost())) {
            OnNeedApproveSession().execute()
            return
        }

        userProvider.markUserCompletedLogin()
        progressListener?.onProgressCompleted()
    }

    /**
     * This ends progress and drops any partly created session by logging out quietly.
     */
    override fun onInterrupt() {
        super.onInterrupt()
        progressListener?.onProgressChanged(false)
        loginProvider.logoutQuietly()
    }

    override fun onInterrupted(statusException: StatusException?) {
        progressListener?.onProgressChanged(false)

        // A null exception has a null status and falls to the last branch, which shows the generic
        // "error" toast.
        when (statusException?.status) {
            // Status 14 shows the server message, then opens the same secure change-password page
            // as the branch below.
            14 -> {
                toastProvider.showError(statusException?.message)
                val args = Bundle(1)
                args.putString("args__user_name", login)
                navigationManager.navigateTo(
                    NavigationPage.Builder()
                        .setArguments(args)
                        .secure()
                        .buildForClass(ChangePasswordFragment::class.java)
                )

            }

            // This opens the change-password page with no toast and passes the login as the user
            // name.
            ResponseStatusProvider.CODE_NEED_CHANGE_PASSWORD -> {
                val args = Bundle(1)
                args.putString("args__user_name", login)
                navigationManager.navigateTo(
                    NavigationPage.Builder()
                        .setArguments(args)
                        .secure()
                        .buildForClass(ChangePasswordFragment::class.java)
                )
            }

            ResponseStatusProvider.CODE_UNSUPPORTED_VERSION_FORCE_UPDATE -> {
                // The forced update check is given the current credentials, with its own copy of
                // the password.
                val currentLog = LastLoggedUserCredentials(login, SecureChars.copyOf(password))
                val checkNewVersionProcess = ForceCheckNewVersionForMandatoryUpdate(currentLog)

                // The server message is used when present. Otherwise the provider's text for the
                // status code is used, and it is shown if no new version is found.
                checkNewVersionProcess.setErrorMessageIfNoVersion(
                    if (TextUtils.isEmpty(statusException!!.message)) statusProvider.getMessageForCode(statusException.status)
                    else statusException.message!!
                )

                // The login progress is hidden before the version check starts its own process.
                hideCurrentProgress()
                checkNewVersionProcess.execute()
            }

            else -> toastProvider.showError(statusException?.message ?: "error")
        }
    }

    /**
     * Returning true asks the base dialog to close itself once the work completes.
     */
    override fun hideProgressAfterCompleted(): Boolean {
        return true
    }

}
