/*
 * Loads a single report by its id in the background, then opens OldReportDetailsFragment with that
 * id. It uses the same progress text as OpenReportByEventTask. onInterrupted shows the exception's
 * message as an error toast.
 */
package com.lanberix.streamline.core.helper;

import android.os.Bundle;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ReportProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.provider.ReportProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.OldReportDetailsFragment;

public class OpenReportByIdTask extends ProgressTaskDialog{

    private static final Logger log = LoggerFactory.getLogger(OpenReportByEventTask.class);

    private int reportId;


    public OpenReportByIdTask(L10NProvider l10n, int reportId) {
        super(l10n.getStringFor(R.string.progress_getting_old_reports));
        this.reportId = reportId;
    }

    @Override
    protected void doInBackground() throws StatusException {
        ReportProvider reportHelper =  DependencyInjector.getInstance(ReportProviderImpl.class);
        // The returned report is not kept; the call runs before onCompleted opens the details
        // screen.
        reportHelper.getReportByReportId(reportId);
    }

    @Override
    public void onCompleted() {
        Bundle args = new Bundle(1);
        // The details screen is keyed by "report_id" here, while OpenReportByEventTask passes
        // "event_id".
        args.putInt("report_id", reportId);
        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(OldReportDetailsFragment.class);
        DependencyInjector.getInstance(NavigationManager.class).navigateTo(navigationPage);
    }

    @Override
    public void onInterrupted(StatusException e) {
        // The toast provider is resolved on each failure rather than held in a field.
        ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        toastProvider.showError(e.getMessage());
    }
}
