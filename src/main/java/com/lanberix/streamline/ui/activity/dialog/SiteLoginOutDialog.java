/*
 * Transparent lock-screen dialog activity that asks the user to log in to or out of one site,
 * chosen by the mode and site id intent extras. onCreate injects the fields, registers this
 * activity with DependencyInjector, validates both extras, resolves the Site on the default host,
 * and fills the title and message according to the mode. The positive button runs a LoginLogout
 * progress task that calls SiteProvider and closes the dialog with a toast on success or failure.
 * Cancel and Back both report a user cancellation to SiteProvider. An ACTION_FINISH broadcast
 * closes the dialog from outside while it exists.
 */
package com.lanberix.streamline.ui.activity.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;

import java.util.concurrent.TimeUnit;

public class SiteLoginOutDialog extends FragmentActivity {
    /**
     * Broadcast action that closes an open instance of this dialog; it is listened for from the
     * end of onCreate until onDestroy.
     */
    public static final String ACTION_FINISH = "com.lanberix.streamline.SITE_LOGIN_OUT_DIALOG_FINISH";
    public static final String KEY_MODE = "mode";
    public static final String KEY_SITE_ID = "site";

    /**
     * Valid modes form the range 0 to 1. onCreate rejects anything outside it, including the -1
     * used when the extra is absent.
     */
    public static final int MODE_LOGIN = 0;
    public static final int MODE_LOGOUT = 1;

    protected FinishBroadcastReceiver finishBroadcastReceiver;

    protected Logger log = LoggerFactory.getLogger(SiteLoginOutDialog.class);

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    @Dependency(type = SiteProviderImpl.class)
    protected SiteProvider siteProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;

    /**
     * Resolved once in onCreate, then read by the title, the message and the LoginLogout task.
     */
    protected Site site;

    protected int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Here injection comes before the putSingleton calls below, the reverse of the order
        // SafetyDialog uses.
        DependencyInjector.injectDependency(this);

        // NOTE: Put dependencies
        DependencyInjector.putSingleton(Context.class, getApplicationContext());
        log.toTrace(String.format("Put to %s dependency %s", FragmentActivity.class.getSimpleName(), this));

        DependencyInjector.putSingleton(FragmentActivity.class, this);
        DependencyInjector.putSingleton(FragmentManager.class, this.getSupportFragmentManager());

        super.onCreate(savedInstanceState);

        // Allow app to appear over the lock screen
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_dialog_activity);

        // A missing extra yields -1, which fails the range check below and throws from onCreate,
        // so the activity cannot start without a mode.
        mode = getIntent().getIntExtra(KEY_MODE, -1);

        if (mode < MODE_LOGIN || mode > MODE_LOGOUT)
            throw new IllegalArgumentException("Unknown mode");

        // Site ids of 0 and above are accepted; the -1 default marks a missing extra.
        int siteId = getIntent().getIntExtra(KEY_SITE_ID, -1);

        if (siteId < 0)
            throw new IllegalArgumentException("Site not specified");

        // init is called before getDefaultHost is read, and the site is then looked up by its id
        // on that default host.
        serverProvider.init();
        site = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), siteId);

        ((TextView) findViewById(R.id.title)).setText(getDialogTitle());
        ((TextView) findViewById(R.id.message)).setText(getMessage());

        // One listener serves both buttons and tells them apart by view id.
        ButtonClickListener buttonClickListener = new ButtonClickListener();

        findViewById(R.id.buttonPositive).setOnClickListener(buttonClickListener);
        findViewById(R.id.buttonNegative).setOnClickListener(buttonClickListener);

        deviceManager.vibrate(TimeUnit.SECONDS.toMillis(2));

        // Registered at the end of onCreate and unregistered in onDestroy, which ties the
        // receiver's life to this activity.
        finishBroadcastReceiver = new FinishBroadcastReceiver();
        registerReceiver(finishBroadcastReceiver,
                        new IntentFilter(ACTION_FINISH));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(finishBroadcastReceiver);
    }

    /**
     * Appends " %s" to the localized prefix and formats the site name into it. For example, a
     * prefix "Near" and a site "Depot" give "Near Depot". Modes other than 0 and 1 throw, matching
     * the check in onCreate.
     */
    protected String getDialogTitle() {
        switch (mode) {
            case MODE_LOGIN: {
                String title = l10n.getStringFor(R.string.near_site_part) + " %s";
                return String.format(title, site.getName());
            }
            case MODE_LOGOUT: {
                String title = l10n.getStringFor(R.string.far_from_site_part) + " %s";
                return String.format(title, site.getName());
            }
            default:
                throw new IllegalArgumentException("Unknown mode");
        }
    }

    /**
     * Returns the localized question for the mode, with no site name inserted.
     */
    protected String getMessage() {
        switch (mode) {
            case MODE_LOGIN:
                return l10n.getStringFor(R.string.want_login_question);

            case MODE_LOGOUT:
                return l10n.getStringFor(R.string.want_logout_question);

            default:
                throw new IllegalArgumentException("Unknown mode");
        }
    }

    /**
     * super closes the dialog, then the same cancellation as the Cancel button is reported, so
     * SiteProvider hears of both ways of dismissing it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        siteProvider.userCancelledByDialog();
    }

    final class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The dialog stays open while LoginLogout runs; the task's onCompleted or
                // onInterrupted callback closes it.
                case R.id.buttonPositive: {
                    log.toInfo("Site login logout dialog `OK` button clicked");

                    LoginLogout loginLogout = new LoginLogout();
                    loginLogout.execute();
                }
                break;

                case R.id.buttonNegative: {
                    log.toInfo("Site login logout dialog `Cancel` button clicked");

                    // The cancellation is reported before finish, so SiteProvider is told while
                    // the activity still exists.
                    siteProvider.userCancelledByDialog();
                    SiteLoginOutDialog.this.finish();
                }
                break;
            }
        }
    }

    /**
     * Progress task whose label, work and result toast all follow the mode read in onCreate; the
     * site name fills in the label and the toast.
     */
    final class LoginLogout extends ProgressTaskDialog {
        public LoginLogout() {
            // The trailing " %s" is filled with the site name before the text is passed to
            // ProgressTaskDialog.
            super(String.format((mode == MODE_LOGIN) ?
                    l10n.getStringFor(R.string.logging_on_site_part) + " %s" :
                    l10n.getStringFor(R.string.logging_out_site_part) + " %s", site.getName()));
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Logs in for mode 0 and logs out otherwise. A StatusException from SiteProvider
            // propagates out of doInBackground to ProgressTaskDialog.
            if (mode == MODE_LOGIN)
                siteProvider.loginToSite(site);
            else
                siteProvider.logoutOfSite(site);
        }

        @Override
        public void onCompleted() {
            // Builds the success toast with the same prefix plus " %s" pattern as the title, then
            // closes the activity.
            String message = (mode == MODE_LOGIN) ?
                    l10n.getStringFor(R.string.logged_to_site_part) + " %s" :
                    l10n.getStringFor(R.string.logged_out_site_part) + " %s";

            toastProvider.showInfo(String.format(message, site.getName()));

            SiteLoginOutDialog.this.finish();
        }

        @Override
        public void onInterrupted(StatusException exception) {
            // The exception's message is shown as an error toast and the dialog closes, so no
            // retry is offered from here.
            toastProvider.showError(exception.getMessage());

            SiteLoginOutDialog.this.finish();
        }
    }

    final class FinishBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; receiving ACTION_FINISH alone closes the dialog.
            SiteLoginOutDialog.this.finish();
        }
    }
}
