/*
 * Shows a table of connection, user and build facts, with two buttons below it: one for app
 * updates and one for sharing logs. The constructor hands the class and a period of 1000 to
 * TableInformationFragment, and updateTable clears and rebuilds every row each time it is called.
 * Most values are read once through lazy getters and cached in fields, where null or -1 means not
 * yet read. Network type, session duration and the update button's text are computed again on
 * every rebuild. The update button either starts an update that is already known to exist or runs
 * CheckNewVersionTask to look for one.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.ormlitesqlcipher.utils.integrity.SigningIdentity;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.delegate.AskUserUpdateApp;
import com.lanberix.streamline.core.controller.delegate.UpdateAppTask;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.util.DateUtils;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.logs.LogsSharingDelegate;
import com.lanberix.streamline.ui.utils.LayoutParamsHelper;
import com.lanberix.streamline.ui.widget.CustomFontButton;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class InfoFragment extends TableInformationFragment  {

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    @Dependency
    protected UpdateAppManager updateManager;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    protected CustomFontButton btnUpdateVersion;

    protected Button btnShareLogs;

    /**
     * Cache fields filled by the matching getters on first read; null, or -1 for port and
     * loggedTime, marks a value not yet read. Nothing in this class resets them, so a host or
     * login that changes after the first read keeps showing its old value.
     */
    protected String host;
    protected int port = -1;
    protected String login;
    protected String appVersion;
    protected String signatureLabel;
    protected long loggedTime = -1;
    protected String userTimeZone;
    protected String role;

    private LogsSharingDelegate logsSharingDelegate;

    private static final int UPDATE_PERIOD = 1000;

    public InfoFragment() {
        super(InfoFragment.class, UPDATE_PERIOD);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is passed as a supplier, so the delegate calls getContext() at the moment it
        // needs it rather than holding a context captured here.
        logsSharingDelegate = new LogsSharingDelegate(l10n, storageManager, log, dialogProvider, toastProvider, () -> getContext());
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.info);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Runs before the superclass builds the view; because host and port are cached on their
        // first read, whatever configuration is current at that first read is what the table keeps
        // showing.
        serverProvider.updateConfiguration();
        super.onViewCreated(view, savedInstanceState);

        // The update button is added before the share button, so it sits directly after the table.
        // updateTable sets btnUpdateVersion's text, so it depends on this call having created the
        // button.
        addUpdateVersionButton();

        addShareLogsButton();
    }

    @Override
    protected View makeRowView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.info_table_row_weighed, null);
    }

    private void addUpdateVersionButton() {
        btnUpdateVersion = createButton();
        btnUpdateVersion.setOnClickListener(v -> onUpdateButtonClick());
        ViewGroup.LayoutParams params = LayoutParamsHelper.INSTANCE.createLinear(getContext(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnUpdateVersion.setLayoutParams(params);
        addAfterTable(btnUpdateVersion);
    }
    
    private void addShareLogsButton() {
        btnShareLogs = createButton();
        ViewGroup.LayoutParams params = LayoutParamsHelper.INSTANCE.createLinear(getContext(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 0);
        btnShareLogs.setLayoutParams(params);
        btnShareLogs.setText(R.string.info_share_logs);
        btnShareLogs.setOnClickListener(v -> onShareLogsButtonClick());
        addAfterTable(btnShareLogs);
    }

    private void onShareLogsButtonClick() {
        logsSharingDelegate.shareLogs();
    }

    private CustomFontButton createButton() {
        // The root of R.layout.button must be a CustomFontButton or this cast throws
        // ClassCastException. It is inflated with no parent, which is why both callers set layout
        // params explicitly.
        return (CustomFontButton) LayoutInflater.from(getActivity()).inflate(R.layout.button, null);
    }

    protected void onUpdateButtonClick() {
        // If a newer version is already known, the update starts directly. Otherwise
        // CheckNewVersionTask checks for one and prompts the user only if it finds one.
        if (updateManager.hasNewVersionForUpdate()) {
            new UpdateAppTask().start();
        } else {
            new CheckNewVersionTask().execute();
        }
    }

    @Override
    protected void updateTable() {
        // Rows are rebuilt from scratch on every call, so the conditional rows below follow the
        // result of isLoggedIn at the time of each call.
        clearTable();

        View rowView = makeRowView(l10n.getStringFor(R.string.settingHost), getHostString());
        addToContent(rowView);

        rowView = makeRowView(l10n.getStringFor(R.string.settingPort), getPort());
        addToContent(rowView);

        // getLogin, getRole and getLoggedTime dereference the current default host user, so they
        // are only reached inside the logged-in branches.
        boolean user_logged = isLoggedIn();
        if (user_logged) {
            rowView = makeRowView(l10n.getStringFor(R.string.logged_user), getLogin());
            addToContent(rowView);
            rowView = makeRowView(l10n.getStringFor(R.string.role), getRole());
            addToContent(rowView);
        }

        rowView = makeRowView(l10n.getStringFor(R.string.client_version), getAppVersion());
        addToContent(rowView);

        rowView = makeRowView("Signed by", getSignatureLabel());
        addToContent(rowView);

        rowView = makeRowView(l10n.getStringFor(R.string.network_type), deviceManager.getNetworkType(), user_logged);
        addToContent(rowView);

        if (user_logged) {
            // Elapsed time since login, shown as minutes and seconds with no hour field. Example:
            // 3725 s gives minutes = 62 and seconds = 5, which prints as "62:05".
            long mills = System.currentTimeMillis() - getLoggedTime();
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(mills);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            String time = String.format("%02d:%02d", minutes, seconds);

            String logged_time = l10n.getStringFor(R.string.logged_time);
            rowView = makeRowView(logged_time, time);
            addToContent(rowView);

        }

        rowView = makeRowView(l10n.getStringFor(R.string.logged_user_time_zone), getUserTimeZone(), false);
        addToContent(rowView);

        // The text switches between "update now" and "check for release" according to whether an
        // update is already known, matching the branch taken in onUpdateButtonClick.
        btnUpdateVersion.setText(updateManager.hasNewVersionForUpdate() ? R.string.info_click_update_version : R.string.info_check_new_release);
    }

    /**
     * Once login is cached, this reports logged in without asking userProvider again. Before that,
     * the result depends on whether a current default host user exists.
     */
    protected boolean isLoggedIn() {
        if (login == null) {
            if (userProvider.getCurrentDefaultHostUser() == null) {
                return false;
            }
            return true;
        } else return true;
    }

    protected String getHostString() {
        if (host == null) {
            host = serverProvider.getDefaultHost();
        }
        return host;
    }

    protected int getPort() {
        if (port == -1) {
            port = serverProvider.getDefaultPort();
        }
        return port;
    }

    protected String getLogin() {
        if (login == null) {
            login = userProvider.getCurrentDefaultHostUser().getLogin();
        }
        return login;
    }

    protected String getAppVersion() {
        if (appVersion == null) {
            appVersion = deviceManager.getApplicationVersion();
        }
        return appVersion;
    }

    /**
     * Unlike the other getters, the "unknown" results are not cached, so each refresh tries again
     * until a context and signers are available. Development signers are checked before release
     * signers, so a set that matches both is labelled DEBUG. Example: release signers that
     * isRotated flags produce "RELEASE (rotated) · " followed by the text from describe.
     */
    private String getSignatureLabel() {
        if (signatureLabel != null) return signatureLabel;
        if (getContext() == null) return "unknown";
        String[] signers = com.lanberix.ormlitesqlcipher.utils.integrity.SigningIdentity.currentSigners(getContext());
        if (signers == null) return "unknown";
        String label;
        if (com.lanberix.ormlitesqlcipher.utils.integrity.SigningIdentity.isDevelopmentSigner(signers)) {
            label = "DEBUG";
        } else if (com.lanberix.ormlitesqlcipher.utils.integrity.SigningIdentity.isReleaseSigner(signers)) {
            label = "RELEASE";
        } else {
            label = "FOREIGN KEY";
        }
        if (com.lanberix.ormlitesqlcipher.utils.integrity.SigningIdentity.isRotated(getContext())) label += " (rotated)";
        return this.signatureLabel = label + " · " + com.lanberix.ormlitesqlcipher.utils.integrity.SigningIdentity.describe(signers);
    }

    protected long getLoggedTime() {
        if (loggedTime == -1) {
            loggedTime = userProvider.getCurrentDefaultHostUser().getLoggedTime();
        }
        return loggedTime;
    }

    protected String getUserTimeZone() {
        if (userTimeZone == null) {
            // The offset is worked out for the current moment only once and then cached, so a
            // later change of zone or daylight-saving offset is not shown by this fragment
            // instance.
            Date calendar = Calendar.getInstance().getTime();
            userTimeZone = "UTC" + DateUtils.INSTANCE.getTimeZone(calendar);
        }

        return userTimeZone;
    }

    protected String getRole() {
        if (role == null) {
            User user = userProvider.getCurrentDefaultHostUser();
            // "Undefine" stays as the result when the user has no role or the role has no name.
            role = "Undefine";
            if (user.getRole() != null && user.getRole().getName() != null) {
                role = userProvider.getCurrentDefaultHostUser().getRole().getName();
            }
        }
        return role;
    }

    /**
     * doInBackground stores the check result in updateApp, and onCompleted reads that flag to
     * decide between asking the user to update and warning that no update exists. A
     * StatusException is logged and also shown as an error toast.
     */
    class CheckNewVersionTask extends ProgressTaskDialog {

        boolean updateApp = false;

        public CheckNewVersionTask() {
            super(l10n.getStringFor(R.string.progress_please_wait));
        }

        @Override
        protected void doInBackground() throws StatusException {
            updateApp = updateManager.checkVersionAvailable();
        }

        @Override
        public void onCompleted() {
            if (updateApp) {
                new AskUserUpdateApp().start(getActivity());
            } else {
                toastProvider.showWarning(l10n.getStringFor(R.string.info_update_un_exist));
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            toastProvider.showError(e.getMessage());
        }
    }
}
