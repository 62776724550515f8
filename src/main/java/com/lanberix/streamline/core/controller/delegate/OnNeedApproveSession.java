/*
 * Sends the user to a session-approval screen. execute first checks that an activity is registered
 * with the injector. It then asks the user provider whether two-factor authentication is on for
 * the default host, and posts one of two tasks to the UI thread. Both tasks put a new page in
 * place through the navigation manager and rebuild the main menu. The two-factor path opens a
 * secure two-factor page. The other path opens the confirm-code page and shows the current user's
 * session-confirm message as an info toast when there is one.
 */
package com.lanberix.streamline.core.controller.delegate;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.fragments.ConfirmCodeFragment;
import com.lanberix.streamline.ui.fragments.TwoFactorFragment;

public class OnNeedApproveSession {

    private static final Logger log = LoggerFactory.getLogger(OnNeedApproveSession.class);

    public void execute() {
        // With no registered activity there is nowhere to post UI work, so the request is only
        // logged and dropped.
        if (!DependencyInjector.containsSingleton(FragmentActivity.class)) {
            log.toError("No activity to handle need approve session");
            return;
        }
        // Only exceptions thrown while choosing the path are caught here. The posted runnables run
        // later on the UI thread, and their failures are outside this block.
        try {
            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
            // The flag is read for the default host only, so the choice follows that host's user
            // state and ignores any other server.
            boolean twoFactorAuth = userProvider.isTwoFactorAuthOn(multiServerProvider.getDefaultHost());
            if (twoFactorAuth) {
                twoFactor();

            } else {
                approveSession();

            }
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    private void twoFactor() {
        FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
        // Navigation and menu changes are posted to the activity's UI thread instead of running on
        // the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
                // This page is built with secure() set, unlike the confirm-code page in
                // approveSession.
                NavigationPage twoFactorPage = new NavigationPage.Builder()
                        .secure()
                        .buildForClass(TwoFactorFragment.class);
                navigationManager.navigateInstead(twoFactorPage);
                // Both paths rebuild the menu right after the page change.
                MainMenuPresenter mainMenuPresenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
                mainMenuPresenter.rebuildMenu();
            }
        });
    }

    private void approveSession() {
        FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
                ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
                NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
                NavigationPage confirmLoginPage = new NavigationPage.Builder()
                        .buildForClass(ConfirmCodeFragment.class);
                navigationManager.navigateInstead(confirmLoginPage);
                MainMenuPresenter mainMenuPresenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
                mainMenuPresenter.rebuildMenu();
                // The user is read after navigation. The toast appears only when a user exists and
                // its message is non-empty, so a null user or an empty message simply skips it.
                User currentUser = userProvider.getCurrentDefaultHostUser();
                if (currentUser != null && !TextUtils.isEmpty(currentUser.getSessionConfirmMessage())) {
                    toastProvider.showInfo(currentUser.getSessionConfirmMessage());
                }
            }
        });
    }

}
