/*
 * Lets the user pick one log entry from a dialog and share it, with both steps running as
 * progress-dialog tasks. shareLogs starts LoadLogsListTask, which loads logs through the presenter
 * in doInBackground. On completion it shows a selection dialog built from the presenter's list.
 * Picking an entry starts ShareLogTask, which asks the presenter to share that entry's variant id
 * using the supplied Context. A failure in either task ends in an error toast.
 */
package com.lanberix.streamline.ui.fragments.logs;

import android.content.Context;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.DialogButtonsType;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.fragments.tx.LogVariant;
import com.lanberix.streamline.ui.fragments.tx.LogsGroup;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public class LogsSharingDelegate {

    private final L10NProvider l10n;
    private final Logger log;
    /**
     * Built here from the constructor's l10n, storage manager and logger; it keeps the loaded list
     * between the load task and the dialog that reads it.
     */
    private final LogsPresenter logsPresenter;
    private final DialogProvider dialogProvider;
    private final ToastProvider toastProvider;
    /**
     * Called only when a share runs, so the presenter gets whatever Context the supplier returns
     * at that moment, not one captured at construction.
     */
    private final Supplier<Context> contextSupplier;

    public LogsSharingDelegate(L10NProvider l10n,
                               StorageManager storageManager,
                               Logger log,
                               DialogProvider dialogProvider,
                               ToastProvider toastProvider,
                               Supplier<Context> androidContext) {
        this.l10n = l10n;
        this.log = log;
        this.dialogProvider = dialogProvider;
        this.toastProvider = toastProvider;
        this.contextSupplier = androidContext;
        this.logsPresenter = new LogsPresenterImpl(l10n, storageManager, log);
    }

    public void shareLogs() {
        new LoadLogsListTask().execute();
    }

    private class ShareLogTask extends ProgressTaskDialog {
        private final LogVariant logItem;

        ShareLogTask(LogVariant logItem) {
            super(l10n.getStringFor(R.string.logs_fragment_compressing));
            this.logItem = logItem;
        }

        @Override
        protected void doInBackground() throws StatusException {
            logsPresenter.shareLog(contextSupplier.get(), logItem.getVariantId());
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    private class LoadLogsListTask extends ProgressTaskDialog {

        LoadLogsListTask() {
            super(l10n.getStringFor(R.string.progress_please_wait));
        }

        @Override
        protected void doInBackground() throws StatusException {
            logsPresenter.loadLogs();
        }

        @Override
        public void onCompleted() {
            showLogsDialog();
        }

        private void showLogsDialog() {
            // Read only after loadLogs has finished in doInBackground, so this is the list just
            // loaded.
            List<LogItem> logs = logsPresenter.getLogs();

            LogsGroup logsGroup = new LogsGroup(logs);

            // The value-change listener starts sharing, not the OK button: each change of
            // selection calls onLogSelected with the new index.
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.ENUM)
                    .setTitle(l10n.getStringFor(R.string.logs_fragment_title))
                    .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .setVisualValue(logsGroup)
                    .setButtonsType(DialogButtonsType.TEXT)
                    .setCancelable(true)
                    .setCheckForEmpty(false)
                    .withClickReductionMode(false)
                    .setOnValueChangedListener((oldValue, newValue) -> onLogSelected(logsGroup, (Integer) newValue))
                    .build();

            dialogProvider.show(dialogFragment, "dialog_logs");
        }

        /**
         * The index is mapped back through the same LogsGroup the dialog shows; when getLog yields
         * null, the index is only logged and no share starts.
         */
        private void onLogSelected(LogsGroup logsGroup, int selectedIndex) {
            LogVariant selectedLogItem = logsGroup.getLog(selectedIndex);
            if (selectedLogItem == null) {
                // Locale.US keeps the index digits in ASCII whatever the device locale is.
                log.toError(String.format(Locale.US,"Selected logItem not found for index: %d", selectedIndex));
                return;
            }
            log.toInfo(String.format("Start share log: %s", selectedLogItem.getValueFromString()));
            new ShareLogTask(selectedLogItem).execute();
        }

        /**
         * A failed load shows the exception message as a toast and never opens the selection
         * dialog.
         */
        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }

    }

}
