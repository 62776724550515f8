/*
 * Asks the update manager whether a new app version exists and, if one does, prompts the user to
 * update with a mandatory-update message; otherwise it can show a caller-supplied error. execute
 * proceeds only when a FragmentActivity singleton is registered with the injector. It then
 * resolves its collaborators and starts a ForceCheckTask on that activity's UI thread, whose
 * callbacks choose between prompting and showing a toast.
 */
package com.lanberix.streamline.core.controller.delegate;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;

import java.util.concurrent.TimeUnit;

public class ForceCheckNewVersionForMandatoryUpdate {

	private static final Logger log = LoggerFactory.getLogger(ForceCheckNewVersionForMandatoryUpdate.class);

	/**
	 * Both task callbacks read this field when they run, so it must be set before the check
	 * finishes; left empty, a missing version shows nothing.
	 */
	private String errorMessageIfNoVersion;

	private UpdateAppManager updateAppManager;
	private L10NProvider l10n;
	private ToastProvider toastProvider;
	private LastLoggedUserCredentials credentials;

	public ForceCheckNewVersionForMandatoryUpdate(LastLoggedUserCredentials credentials) {
		this.credentials = credentials;
	}

	public void execute() {

		// With no registered activity the check is skipped silently, before any dependency is
		// resolved.
		if (!DependencyInjector.containsSingleton(FragmentActivity.class)) return;

		init();

		try {
			final FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new ForceCheckTask(activity).execute();
				}
			});
		} catch (Exception e) {
			// Failures in looking up the activity or posting the task are only logged.
			log.toError(e);
		}
	}

	private void init() {
		updateAppManager = DependencyInjector.getInstance(UpdateAppManager.class);
		l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
		toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
	}

	public void setErrorMessageIfNoVersion(String errorMessageIfNoVersion) {
		this.errorMessageIfNoVersion = errorMessageIfNoVersion;
	}

	private class ForceCheckTask extends ProgressTaskDialog {

		boolean newVersionAvailable;
		private FragmentActivity activity;

		ForceCheckTask(FragmentActivity activity) {
			// The second argument is ten minutes in milliseconds, 600000.
			super(l10n.getStringFor(R.string.progress_please_wait), TimeUnit.MINUTES.toMillis(10));
			this.activity = activity;
		}

		@Override
		protected void doInBackground() throws StatusException {
			// The flag written here is what onCompleted reads to choose between prompting and the
			// error toast.
			newVersionAvailable = updateAppManager.forceCheckNewVersionAvailable();
		}

		@Override
		public void onCompleted() {
			if (newVersionAvailable) {
				AskUserUpdateApp askUserUpdateApp = new AskUserUpdateApp();
				// The credentials given to the constructor are handed on to the update prompt.
				askUserUpdateApp.setCredentials(credentials);
				askUserUpdateApp.setCustomMessage(l10n.getStringFor(R.string.force_update_mc_alert));
				askUserUpdateApp.start(activity);
			} else {
				if (!TextUtils.isEmpty(errorMessageIfNoVersion)) {
					toastProvider.showError(errorMessageIfNoVersion);
				}
			}
		}

		@Override
		public void onInterrupted(StatusException statusException) {
			// An interrupted check shows the caller's message when one was set, and otherwise the
			// exception's own message.
			if (!TextUtils.isEmpty(errorMessageIfNoVersion)) {
				toastProvider.showError(errorMessageIfNoVersion);
			} else {
				toastProvider.showError(statusException.getMessage());
			}
		}
	}
}
