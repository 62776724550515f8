/*
 * Decides what happens when the user opens a scheduled event, based on the event's state and start
 * date. open() first refreshes the event's core link. It then does one of four things: shows a
 * warning and refuses, hands sent or closed events from today or yesterday to
 * OpenReportByEventTask, asks the scheduler fragment to show a do-it-now dialog for events on
 * another day, or runs CompileAndOpenEventProcess. That inner process works in the background,
 * moving the event to the current time if its day differs and merging template and local data. It
 * then navigates to EventFragment, or shows an error toast on failure.
 */
package com.lanberix.streamline.core.helper;

import android.os.Bundle;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.EventFragment;
import com.lanberix.streamline.ui.fragments.SchedulerFragment;
import com.lanberix.streamline.utils.DateUtils;

import java.sql.SQLException;
import java.util.Date;

public class OpenEventTask {
    private static final Logger log = LoggerFactory.getLogger(OpenEventTask.class);

    private EventProvider eventProvider;
    private NavigationManager navigationManager;
    private ToastProvider toastProvider;
    private L10NProvider l10n;
    private Event event;
    private SchedulerFragment schedulerFragment;
    private DeviceManager deviceManager;
    private CompilationProvider compilationProvider;


    /**
     * Config key under which onCompleted stores event.isPartial() before opening the event screen.
     */
    private static final String KEY_PUNCH_LIST_AVAILABLE = "punch_list_available";


    /**
     * schedulerFragment may be null; in that case open() skips the do-it-now dialog and compiles
     * the event directly, even when it is not scheduled for today.
     */
    public OpenEventTask(Event event, SchedulerFragment schedulerFragment)
    {
        this.event = event;
        this.schedulerFragment = schedulerFragment;

        // Collaborators are looked up once from the injector, so open() and the inner process
        // share the same providers for the lifetime of this task.
        toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        eventProvider = DependencyInjector.getInstance(EventProviderImpl.class);
        compilationProvider = DependencyInjector.getInstance(CompilationProviderImpl.class);

    }

    /**
     * @return true, open must continue
     * */
    public boolean open() {
        // Returns false only when a warning toast was shown and nothing was started; true means a
        // dialog or background task has been launched, not that opening has finished.
        String message;

        // refresh event link
        eventProvider.putLinkToCoreEvent(event);

        // A report that is still being sent blocks opening entirely.
        if(event.getState() == Event.State.REPORT_SENDING) {
            message = l10n.getStringFor(R.string.warning_report_is_being_sent);
            toastProvider.showWarning(message);
            return false;
        }
        else if(event.getState() == Event.State.REPORT_SENT || event.isClosed()) {
            // Sent or closed events can be reviewed only if they started today or yesterday,
            // relative to the device's real date; an event from two days ago gets the already-sent
            // warning instead.
            if(DateUtils.isTodayOrYesterday(event.getStartTime(), deviceManager.getCurrentRealDate())) {
                // The report task is only started here, and open() returns true without waiting
                // for it.
                new OpenReportByEventTask(l10n, event).execute();
            }
            else {
                /** tell the user that the report, which has already been sent, cannot be edited */
                message = l10n.getStringFor(R.string.warning_report_has_sent);
                toastProvider.showWarning(message);
                return false;
            }
            return true;
        }
        // if event is scheduled not for today, ask whether to do it now
        if(!DateUtils.isDayAndYearSame(event.getStartTime(), deviceManager.getCurrentRealDate())
                && schedulerFragment != null) {
            // The choice is left to the scheduler fragment's dialog; no compilation starts on this
            // path.
            log.toTrace("Event is scheduled not for today, show do it now dialog");
            schedulerFragment.showDoItNowDialog(event, false);
        }
        else {
            // Reached for today's events, and for events on other days when no scheduler fragment
            // was given; in that second case doInBackground moves the event to now.
            CompileAndOpenEventProcess compileProcess = new CompileAndOpenEventProcess(event);
            compileProcess.execute();
        }

        return true;
    }

    /**
     * Non-static, so it uses the outer task's providers and logger; its event field holds the same
     * instance that open() passes in.
     */
    class CompileAndOpenEventProcess extends ProgressTaskDialog {
        Event event;

        public CompileAndOpenEventProcess(Event event) {
            super("Please wait, sync template");
            this.event = event;
        }


        /**
         * The order matters: any reschedule happens first, so the template update and local-data
         * merge work on the moved event with isNew already cleared.
         */
        @Override
        protected void doInBackground() throws StatusException {
            // if event scheduled not for today, i need do it now
            if (!DateUtils.isDayAndYearSame(event.getStartTime(), deviceManager.getCurrentRealDate())) {
                log.toTrace("Event is scheduled not for today, update and do it now");
                doItNow(event);
            }
            // since now event is not new
            event.setIsNew(false);
            TemplateHelper.updateEventWithTemplate(event, compilationProvider, eventProvider);
            eventProvider.completeEventWithLocalData(event);
        }

        /**
         * Moves the event to the current time and keeps its duration; for example, 09:00–10:30 (90
         * min) opened at 14:15 becomes 14:15–15:45.
         */
        private void doItNow(Event event) throws StatusException {
            // move the event to the current time, keeping its duration
            long durationInMillis = event.getEndTime().getTime() - event.getStartTime().getTime();
            Date startTime = deviceManager.getCurrentRealDate();
            Date endTime = new Date(startTime.getTime() + durationInMillis);
            event.setStartTime(startTime);
            event.setEndTime(endTime);

            // Offline-created events are moved through moveEvent with the new times. Others are
            // persisted with updateEvent, whose SQLException is logged and rethrown as a
            // StatusException with CODE_LOCAL_ERROR, so it reaches the same status-based error
            // handling.
            if(event.isCreatedInOffline()) {
                eventProvider.moveEvent(event, startTime, endTime);
            }
            else {
                try {
                    eventProvider.updateEvent(event);
                }
                catch (SQLException e) {
                    log.toError(e);
                    throw new StatusException(e.getMessage(), ResponseStatusProvider.CODE_LOCAL_ERROR);
                }
            }
        }


        /**
         * Stores the partial flag first, then opens EventFragment with the event id under the "id"
         * key.
         */
        @Override
        public void onCompleted() {
            // navigate to the event fragment
            configProvider.putBoolean(KEY_PUNCH_LIST_AVAILABLE, event.isPartial());

            Bundle args = new Bundle(1);
            args.putInt("id", event.getID());

            NavigationPage navigationPage = new NavigationPage.Builder().setArguments(args).buildForClass(EventFragment.class);
            navigationManager.navigateTo(navigationPage);
        }

        /**
         * Only a missing-internet status gets its own message; every other status, including
         * CODE_LOCAL_ERROR from doItNow, is reported as a template compilation error.
         */
        @Override
        public void onInterrupted(final StatusException e) {
            log.toError(e);
            if(e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                toastProvider.showError(l10n.getStringFor(R.string.error_internet_not_available));
            }
            else
                toastProvider.showError(l10n.getStringFor(R.string.error_template_compilation));
        }
    }

}
