/*
 * Loads report data for a sent or closed event in the background, then opens
 * OldReportDetailsFragment for that event. doInBackground first asks for the event's own report;
 * only if that lookup throws NoSuchElementException does it fetch older reports, either by
 * activity alone or by site and activity. onCompleted clears the new flag and navigates, and
 * onInterrupted shows the exception message as an error toast.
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
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.OldReportDetailsFragment;

import java.util.NoSuchElementException;

public class OpenReportByEventTask extends ProgressTaskDialog{

    private static final Logger log = LoggerFactory.getLogger(OpenReportByEventTask.class);

    private Event event;


    public OpenReportByEventTask(L10NProvider l10n, Event event) {
        // The progress dialog text is localized through the supplied L10NProvider.
        super(l10n.getStringFor(R.string.progress_getting_old_reports));

        this.event = event;
    }

    @Override
    protected void doInBackground() throws StatusException {
        boolean reportIsOk;
        ReportProvider reportHelper =  DependencyInjector.getInstance(ReportProviderImpl.class);
        try{
            reportHelper.getReportByEventId(event.getID());
            reportIsOk = true;
        }
        catch (NoSuchElementException e){
            log.toTrace("Report is not synced yet, getting old reports...");
            reportIsOk = false;
        }
        if(reportIsOk) return;
        // A site ID of -1 selects the activity-only lookup; any other value narrows the lookup by
        // both site and activity.
        if (event.getSiteID() == -1)
            reportHelper.getOldReportsByActivity(event.activity.getID());
        else
            reportHelper.getOldReportsBy(event.getSiteID(), event.activity.getID());
    }

    @Override
    public void onCompleted() {

        // Clears the new flag on the shared Event object before the details screen opens.
        if(event.isNew()) {
            event.setIsNew(false);
        }

        Bundle args = new Bundle(1);
        // The details screen gets the event id under "event_id", whereas OpenReportByIdTask passes
        // "report_id".
        args.putInt("event_id", event.getID());
        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(OldReportDetailsFragment.class);
        DependencyInjector.getInstance(NavigationManager.class).navigateTo(navigationPage);
    }

    @Override
    public void onInterrupted(StatusException e) {
        ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);

        toastProvider.showError(e.getMessage());
    }
}
