/*
 * Downloads and installs a new app version. start reads the last logged-in credentials on the UI
 * thread and calls runWithCredentials, which runs an UpdateVersionTask under a progress dialog. In
 * the background the task may cancel all jobs, may back up data and migrate settings, then
 * downloads the version, and it clears the credentials on every outcome. On completion it starts
 * the install intent and closes activities. If authentication failed, it instead calls the
 * listener or opens the update page. Errors go to the listener or to an error toast.
 */
package com.lanberix.streamline.core.controller.delegate;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.BackupManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.BackupManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.exception.UserNotAuthenticatedException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.service.StreamlineEntryPoint;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.dialog.ManageableDialog;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.UpdateAppFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UpdateAppTask {

    private static final Logger log = LoggerFactory.getLogger(UpdateAppTask.class);
    /**
     * Collaborators are looked up once in the constructor and used by the inner task.
     */
    private L10NProvider l10n;
    private JobsProvider jobsProvider;
    private BackupManager backupManager;
    private UpdateAppManager updateManager;
    private ToastProvider toastProvider;
    private LoginProvider loginProvider;

    public UpdateAppTask() {
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        jobsProvider = DependencyInjector.getInstance(JobsProvider.class);
        backupManager = DependencyInjector.getInstance(BackupManagerImpl.class);
        updateManager = DependencyInjector.getInstance(UpdateAppManager.class);
        toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);
    }

    public void start() {
        // An activity is needed both to post to the UI thread and, later, to start the install
        // intent.
        if (!DependencyInjector.containsSingleton(FragmentActivity.class)) {
            log.toError("No activity to start apk install intent");
            return;
        }

        try {
            FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
            // Credentials are read on the UI thread, and the task is created and executed from
            // there too.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LastLoggedUserCredentials lastLoggedUserCredentials = loginProvider.getLastLoggedUserCredentials();
                    runWithCredentials(lastLoggedUserCredentials, null);
                }
            });
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Entry point for callers that supply their own credentials and listener. A null listener
     * makes the task cancel all jobs, take a backup, and report through navigation and toasts.
     * Null credentials are passed on as they are.
     */
    public void runWithCredentials(LastLoggedUserCredentials credentials, UpdateProcessListener listener) {
        if (credentials == null) {
            log.toDebug("Run update MC task without user credentials");
        } else {
            // Only the login goes to the log, never the rest of the credentials.
            log.toDebug(String.format("Run update MC task with user '%s' credentials", credentials.getLogin()));
        }
        new UpdateVersionTask(credentials, listener).execute();
    }

    /**
     * Background half of the update, shown under a progress dialog. Failures are thrown as
     * StatusException carrying a message or status code, while a not-authenticated result is
     * stored in a flag that onCompleted checks first.
     */
    private class UpdateVersionTask extends ProgressTaskDialog {

        private LastLoggedUserCredentials credentials;
        private UpdateProcessListener listener;
        /**
         * Set when the download throws UserNotAuthenticatedException. onCompleted then skips
         * installation.
         */
        private boolean userNotAuthenticated;

        public UpdateVersionTask(LastLoggedUserCredentials credentials, UpdateProcessListener listener) {
            // The second argument is ten minutes in milliseconds, 600,000.
            super(l10n.getStringFor(R.string.progress_please_wait), TimeUnit.MINUTES.toMillis(10));
            this.credentials = credentials;
            this.listener = listener;
        }

        @Override
        protected void doInBackground() throws StatusException {
            try {
                // Without a listener, both the job cancel and the backup always run. A listener
                // can opt out of either one.
                if (listener == null || listener.needStopAllBackgroundTasks())
                    jobsProvider.getJobManager().cancelAll();
                if (listener == null || listener.needMakeBackup())
                    makeBackup();
                // The wait message is set again after the optional backup so the dialog no longer
                // shows the backup text.
                updateManageableDialogMessage(l10n.getStringFor(R.string.progress_please_wait));
                updateManager.downloadVersionIfNotExist(credentials);
            } catch (FileNotFoundException ex) {
                log.toError(ex);
                // A missing version file maps to a localized message. Other IO or disk-space
                // failures map to a generic local error code.
                throw new StatusException(l10n.getStringFor(R.string.error_new_version_file_not_found));
            } catch (UserNotAuthenticatedException ex) {
                // Not rethrown. The method returns normally, and the flag routes onCompleted to
                // re-authentication instead of installing.
                userNotAuthenticated = true;
            } catch (IOException | StorageManager.NotEnoughFreeSpaceException ex) {
                log.toError(ex);
                throw new StatusException(ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR);
            } finally {
                // Credentials are cleared on success and on every failure, so they serve only this
                // one run.
                if (credentials != null)
                    credentials.clear();
            }
        }

        private void makeBackup() {
            updateManageableDialogMessage(l10n.getStringFor(R.string.progress_make_backup));
            backupManager.backup();
            // Settings migration runs right after the backup and before the download.
            new SettingsMigration().beforeUpdateMC();
        }

        private void updateManageableDialogMessage(String message) {
            ManageableDialog manageableDialog = getManageableDialog();
            // When the dialog is null, the message update is simply skipped.
            if (manageableDialog != null)
                manageableDialog.updateMessage(message);
        }

        @Override
        public void onCompleted() {
            // Checked again here, since the activity registration can change during a download of
            // up to ten minutes.
            if (!DependencyInjector.containsSingleton(FragmentActivity.class)) {
                log.toError("No activity to start apk install intent");
                return;
            }
            if (userNotAuthenticated) {
                if (listener != null)
                    listener.onNotAuthenticated();
                else {
                    NavigationManager navigationManager = DependencyInjector.getInstance(NavigationManager.class);
                    NavigationPage updatePage = new NavigationPage.Builder()
                            .buildForClass(UpdateAppFragment.class);
                    navigationManager.navigateTo(updatePage,
                            new NavigationManager.NavigateType(true, true, false));
                }
                return;
            }
            FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
            // Order of steps: start the installer, force-close the main activity if it is
            // registered, finish the current activity if it is a different one, then notify the
            // entry point.
            Intent installIntent = updateManager.prepareInstallIntent();
            activity.startActivity(installIntent);
            if (DependencyInjector.containsSingleton(MainActivity.class)) {
                DependencyInjector.getInstance(MainActivity.class).forceClose();
            }
            // A MainActivity is handled by forceClose above, so only other activity classes are
            // finished here.
            if (!activity.getClass().equals(MainActivity.class))
                activity.finish();
            StreamlineEntryPoint.beforeInstallNewAPK();
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            // With a listener, the exception is handed over. Otherwise its message is shown as an
            // error toast.
            if (listener != null)
                listener.onInterrupted(statusException);
            else
                toastProvider.showError(statusException.getMessage());
        }
    }

    /**
     * Callback for callers that drive the update themselves. The two need methods control job
     * cancelling and backup. The two on methods receive the not-authenticated and interrupted
     * outcomes in place of the default navigation and toast.
     */
    public interface UpdateProcessListener {
        boolean needMakeBackup();

        boolean needStopAllBackgroundTasks();

        void onNotAuthenticated();

        void onInterrupted(StatusException statusException);
    }
}
