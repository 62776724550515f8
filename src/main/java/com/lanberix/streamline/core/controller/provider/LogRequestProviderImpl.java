/*
 * Handles log requests issued by the server. startBackgroundAction turns requests still marked New
 * into Deferred and then starts two scheduled jobs. getAndProcessLogRequestsFromServer stores
 * requests not seen before and shows a dialog for each, asking whether to upload logs for the
 * request's date range. Accepting runs RequestUploader, which reports completion and uploads a zip
 * of logs. Declining, or an interrupted upload, goes through deferLogRequest.
 * processDeferredLogRequests shows deferred requests again once their next attempt is due. Every
 * status change is written back through the LogRequest DAO.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.LogRequestProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.db.UserDependencyDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.LogRequestParameters;
import com.lanberix.streamline.core.model.LogRequest;
import com.lanberix.streamline.core.model.LogRequestStatus;
import com.lanberix.streamline.domain.usecase.LogRequestJobCleaner;
import com.lanberix.streamline.domain.usecase.LogRequestJobScheduler;
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobCleaner;
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobScheduler;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogButtonsType;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Global
public class LogRequestProviderImpl extends BaseProviderImpl implements LogRequestProvider {

    private static final String KEY_CHECK_LOG_REQUEST_PERIOD = "settingCheckLogRequestPeriod";
    /**
     * Hours to wait before a deferred request is shown again, indexed by attempt - 1 with
     * clamping; the array length (4) also caps how many deferrals are allowed. With lastAttempt at
     * 10:00, attempt 1 gives 11:00 and attempts 2 to 4 give 10:00 the next day; a fifth deferral
     * rejects the request.
     */
    private static final int[] PERIODS_OF_ATTEMPTS = new int[] { 1, 24, 24, 24 };

    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = JobsProvider.class)
    protected JobsProvider jobsProvider;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    public LogRequestProviderImpl() {
        super(LogRequestProviderImpl.class);
    }

    @Override
    public void startBackgroundAction() {

    	// Runs before the jobs start so that requests stored as New in an earlier run, whose
    	// dialog never got an answer, become Deferred and can be picked up by
    	// processDeferredLogRequests; their attempt and lastAttempt are left as they were.
    	deferRequestsWithWrongState();
        startBackgroundActionForCheckRequest();
        startBackgroundActionForRequestQueue();

    }

    /**
     * Only the status field changes here. A SQLException stops the loop, leaving any remaining New
     * requests for the next startBackgroundAction call.
     */
    private void deferRequestsWithWrongState() {

		try {
			UserDependencyDao<LogRequest, Integer> dao = (UserDependencyDao<LogRequest, Integer>) dbManager
					.getDao(LogRequest.class);
			List<LogRequest> logRequestsToDefer = dao.getListByParameter("status", LogRequestStatus.New);

			for (LogRequest logRequest : logRequestsToDefer) {
				logRequest.status = LogRequestStatus.Deferred;
				dao.update(logRequest);
			}

		} catch (SQLException e) {
			log.toError(e);
		}
    }

    private void startBackgroundActionForCheckRequest() {
        LogRequestJobScheduler logRequestJobScheduler = jobsProvider.getLogRequestJobScheduler();
        logRequestJobScheduler.execute();
    }

    public void startBackgroundActionForRequestQueue() {
        LogRequestQueueJobScheduler logRequestQueueJobScheduler = jobsProvider.getLogRequestQueueJobScheduler();
        logRequestQueueJobScheduler.execute();
    }

    @Override
    public void cancelBackgroundActions() {
        LogRequestJobCleaner logRequestJobCleaner = jobsProvider.getLogRequestJobCleaner();
        logRequestJobCleaner.cancel();

        LogRequestQueueJobCleaner logRequestQueueJobCleaner = jobsProvider.getLogRequestQueueJobCleaner();
        logRequestQueueJobCleaner.cancel();
    }

    /**
     * A request already stored under the same requestID is skipped, so each server request creates
     * one row and one dialog. A failure partway through stops the loop before showDialog, so no
     * dialog appears; rows already created stay New and are deferred on the next start.
     */
    @Override
    public void getAndProcessLogRequestsFromServer() {
        LogRequest[] receivedLogRequests;
        try {
            receivedLogRequests = createRequestToServer();
            if (arrayIsEmpty(receivedLogRequests)) {
                return;
            }

            List<LogRequest> logRequestsToShow = new ArrayList<>();
            for (LogRequest logRequest : receivedLogRequests) {
                // Dates are parsed before storing so that the stored row and the dialog both see
                // startDate and endDate.
                logRequest.parseDates();

                UserDependencyDao<LogRequest, Integer> dao = (UserDependencyDao<LogRequest, Integer>) dbManager.getDao(LogRequest.class);
                LogRequest saved = dao.queryForId(logRequest.requestID);
                if (saved == null) {
                    dao.create(logRequest);
                    logRequestsToShow.add(logRequest);
                }
            }
            showDialog(logRequestsToShow);
        } catch (StatusException | SQLException e) {
            log.toError(e);
        }
    }

    /**
     * Builds the list of due deferred requests by removing those whose next attempt lies in the
     * future, then shows a dialog for each request that remains.
     */
    @Override
    public void processDeferredLogRequests() {
        UserDependencyDao<LogRequest, Integer> dao = (UserDependencyDao<LogRequest, Integer>) dbManager.getDao(LogRequest.class);
        if (dao == null) {
            log.toError("Wrong state, dao is null");
            return;
        }

        try {
            List<LogRequest> logRequestsToShow = dao.getListByParameter("status", LogRequestStatus.Deferred);
            // Walks backwards so that remove(i) does not shift the elements still waiting to be
            // visited.
            for (int i = logRequestsToShow.size()-1; i >= 0; i--) {
                LogRequest logRequest = logRequestsToShow.get(i);
                log.toTrace(String.format("Process deferred %s", logRequest));
                Date attemptDate = getNextAttemptDate(logRequest);
                Date currentDate = new Date();
                long delta = TimeUnit.MINUTES.toMillis(3);
                long nextAttemptPeriod = attemptDate.getTime() - currentDate.getTime();
                // A request is skipped only if its attempt date is more than three minutes away; a
                // date already past, or within the margin, is shown. With the next attempt at
                // 11:00, a check at 10:58 leaves 2 minutes and shows the dialog, while a check at
                // 10:50 leaves 10 minutes and skips it.
                if (attemptDate.after(currentDate) && nextAttemptPeriod > delta) {
                    log.toTrace(String.format("Do not show dialog for request %d next attempt period = %d", logRequest.requestID, nextAttemptPeriod));
                    logRequestsToShow.remove(i);
                }
            }

            showDialog(logRequestsToShow);

        } catch (SQLException e) {
            log.toError(e);
        }
    }

    public Date getNextAttemptDate(LogRequest logRequest) {
        // Clamps the index into 0..3: attempt 0 or 1 uses index 0 (1 hour), and attempt 7 uses
        // index 3 (24 hours).
        int periodsIndex = Math.min(Math.max(logRequest.attempt - 1, 0), PERIODS_OF_ATTEMPTS.length - 1);
        int periodAsInt = PERIODS_OF_ATTEMPTS[periodsIndex];
        long delta = TimeUnit.HOURS.toMillis(periodAsInt);
        return new Date(logRequest.lastAttempt.getTime() + delta);
    }

    private void showDialog(List<LogRequest> logRequestsToShow) {
        for (LogRequest logRequest : logRequestsToShow) {
            RequestDialog requestDialog = new RequestDialog(logRequest);
            requestDialog.showDialogForUpload();
        }
    }

    private boolean arrayIsEmpty(final LogRequest[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Sends the LOG_REQUEST command with the response typed as LogRequest[]; a null or empty
     * result is handled by the caller through arrayIsEmpty.
     */
    private LogRequest[] createRequestToServer() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.LOG_REQUEST)
                .setResponseType(LogRequest[].class)
                .build();

        return (LogRequest[]) networkManager.execute(request);
    }

    /**
     * A send failure is only logged; the local Rejected status set by deferLogRequest is stored
     * either way.
     */
    private void sendRejectedResponse(LogRequest logRequest) {
        LogRequestParameters parameters = new LogRequestParameters.LogRequestParametersBuilder()
                .setLogRequestId(logRequest.requestID)
                .setRejected()
                .build();
        try {
            RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                    .setCommand(NetCommands.LOG_REQUEST_UPDATE)
                    .setRequestParameters(parameters)
                    .build();
            networkManager.execute(request);
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    /**
     * Unlike sendRejectedResponse, this method lets StatusException propagate, so a failed update
     * aborts the upload task started in RequestUploader.
     */
    private void executeCompletedResponse(LogRequest logRequest, String zipFileName) throws StatusException {
        LogRequestParameters parameters = new LogRequestParameters.LogRequestParametersBuilder()
                .setLogRequestId(logRequest.requestID)
                .addLogFile(zipFileName)
                .setCompleted()
                .build();
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.LOG_REQUEST_UPDATE)
                .setRequestParameters(parameters)
                .build();
        networkManager.execute(request);
    }

    /**
     * Increments attempt and stamps lastAttempt, which together set the next due time in
     * getNextAttemptDate. Deferrals 1 to 4 keep the request Deferred; the fifth (attempt 5 > 4)
     * marks it Rejected and notifies the server. The DAO update runs in both cases.
     */
    void deferLogRequest(LogRequest logRequest) {
        log.toTrace(String.format("Defer %s", logRequest));

        logRequest.attempt++;
        logRequest.lastAttempt = new Date();
        if (logRequest.attempt <= PERIODS_OF_ATTEMPTS.length) {
            logRequest.status = LogRequestStatus.Deferred;
        } else {
            logRequest.status = LogRequestStatus.Rejected;
            sendRejectedResponse(logRequest);
        }
        try {
            UserDependencyDao<LogRequest, Integer> dao = (UserDependencyDao<LogRequest, Integer>) dbManager.getDao(LogRequest.class);
            dao.update(logRequest);
        } catch (SQLException e) {
            log.toError(e);
        }

    }

    /**
     * Non-cancelable two-button dialog: OK starts RequestUploader, while "not now" defers the
     * request.
     */
    class RequestDialog {

        LogRequest logRequest;

        public RequestDialog(LogRequest logRequest) {
            this.logRequest = logRequest;
        }

        public void showDialogForUpload() {
            @SuppressWarnings("SpellCheckingInspection")
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                    .setTitle(l10n.getStringFor(R.string.log_request_title))
                    .setVisualValue(String.format(l10n.getStringFor(R.string.log_request_upload_question),
                                    dateFormat.format(logRequest.startDate), dateFormat.format(logRequest.endDate)))
                    .setCancelable(false)
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .makeNegativeButton(l10n.getStringFor(R.string.not_now))
                    .setButtonsType(DialogButtonsType.TEXT)
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                            new RequestUploader(logRequest).execute();
                        }

                        @Override
                        public void onNegativeClick() {
                            deferLogRequest(logRequest);
                        }

                        @Override
                        public void onClearClick() { }
                    }).build();

            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            // The tag includes requestID, so dialogs for different requests use distinct tags.
            dialogProvider.show(dialog, "log_request_" + logRequest.requestID + "_dialog");
        }

    }

    /**
     * Worker for an accepted request. doInBackground reports completion and then uploads the zip.
     * onCompleted stores the request as Accepted. onInterrupted removes the zip and defers the
     * request.
     */
    class RequestUploader extends ProgressTaskDialog {

        private LogRequest logRequest;
        File zipFile;

        public RequestUploader(LogRequest logRequest) {
            super(l10n.getStringFor(R.string.sending_log_files));
            this.logRequest = logRequest;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Fills the zipFile field that sendZipFile and deleteFile read later. When no zip is
            // produced, completion is still reported, with a null file name, and nothing is
            // uploaded.
            getZipFileWithLogs();
            if (zipFile != null) {
                // The completion update goes out before the binary upload. If it throws, the
                // upload is never attempted.
                executeCompletedResponse(logRequest, zipFile.getName());
                sendZipFile();
            } else {
                executeCompletedResponse(logRequest, null);
            }
        }

        @Override
        public void onCompleted() {
            logRequest.status = LogRequestStatus.Accepted;
            logRequest.lastAttempt = new Date();
            try {
                UserDependencyDao<LogRequest, Integer> dao = (UserDependencyDao<LogRequest, Integer>) dbManager.getDao(LogRequest.class);
                dao.update(logRequest);
            } catch (SQLException e) {
                log.toError(e);
            }
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            deleteFile();
            deferLogRequest(logRequest);
        }

        /**
         * A FileNotFoundException is logged and swallowed, so a failed upload here does not stop
         * the task from completing as Accepted.
         */
        private void sendZipFile() {
            try {
                if (zipFile != null) {
                    // The map of extra upload fields is empty; the file is linked to its request
                    // through requestID.
                    BinaryTransmission t = networkManager.makeUploadMediaForLogRequest(zipFile, new HashMap<String, String>(1), logRequest.requestID);
                    networkManager.executeBinaryTransmission(t);
                }
            } catch (FileNotFoundException e) {
                log.toError(e);
            }
        }

        private File getZipFileWithLogs() {
            zipFile = storageManager.getZipLogsForPeriod(logRequest.startDate, logRequest.endDate);
            return zipFile;
        }

        /**
         * Removes the archive built for this attempt; nothing happens when no zip was created.
         */
        private void deleteFile() {
            if (zipFile != null) {
                storageManager.deleteFile(zipFile.getName());
            }
        }

    }

}
