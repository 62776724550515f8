/*
 * Presents the activity tracker screen. When a view attaches, it loads tracker items in the
 * background, filters and orders them, and resumes the timer of the last started activity. User
 * clicks then go through confirmation dialogs to start, stop or describe activities. A fresh start
 * runs a progress task against the provider, while stop and switch requests go to the dashboard
 * events listener. Icon downloads run on a single worker thread, and the view refreshes icons when
 * a download-completed event arrives; background callbacks check the shared view field for null
 * because onViewDetach clears it.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.ActivityDashboardProvider;
import com.lanberix.streamline.co.providers.ActivityDashboardProviderImpl;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.DownloadCompletedEvent;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ActivityTrackerPresenterImpl implements ActivityTrackerPresenter, LanberixEventSubscriber {
    private final static Logger log = LoggerFactory.getLogger(ActivityTrackerPresenterImpl.class);
    /**
     * Default host read when the view is created; it is passed to the view's list setup and to
     * icon previews.
     */
    String server;
    ActivityTrackerView view;
    private ActivityDashboardEventsListener eventsListener;
    ActivityDashboardProvider provider = DependencyInjector.getInstance(ActivityDashboardProviderImpl.class);
    MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
    ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
    DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
    PreviewHelper previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);
    LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);

    /**
     * A single worker thread, so description sends and icon downloads run one at a time in
     * submission order.
     */
    ExecutorService tasksExecutor = Executors.newFixedThreadPool(1);

    /**
     * Posts results from executor threads back to the main thread before the view is touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must run before the click handlers, which use view without a null check. The event
     * subscription is registered after the initial load task is launched.
     */
    public void onViewCreated(ActivityTrackerView view) {
        this.view = view;
        this.server = multiServerProvider.getDefaultHost();
        this.view.initActivitiesLists(server);
        new ShowInitialDataTask().execute();
        eventBus.listenEvent(this, DownloadCompletedEvent.class);
    }

    public void onViewDetach() {
        this.view = null;
    }

    public String getServer() {
        return server;
    }

    public void onItemClick(final ActivityTrackerItem item) {
        log.toInfo(String.format("On activity tracker item click %d",item.id));
        // An item with sub activities only opens its sub list; nothing is started or timestamped.
        if (item.withSubActivities()) {
            view.showSubActivities(item);
        } else {
            final ActivityTrackerItem alreadyStarted = view.getStartedActivity();
            // Clicking the running activity again only shows a warning; sameness is decided by
            // equals.
            if (alreadyStarted != null && alreadyStarted.equals(item)) {
                toastProvider.showWarning(l10n.getStringFor(R.string.activity_is_already_ongoing));
            } else {
                String title;
                // When an activity is running, the prompt formats both titles into one localized
                // sentence; otherwise it is the start prefix, the title and a question mark.
                if (alreadyStarted != null) {
                    String format = l10n.getStringFor(R.string.are_you_sure_to_stop_and_start_format);
                    title = String.format(format, alreadyStarted.title, item.title);
                } else {
                    title = String.format("%s %s?", l10n.getStringFor(R.string.are_you_sure_to_start_prefix), item.title);
                }
                view.showConfirmDialog(title, new Runnable() {
                    @Override
                    public void run() {
                        // Timestamps are set only inside the confirm callback, so a cancelled
                        // dialog leaves both items unchanged.
                        if (alreadyStarted != null) {
                            alreadyStarted.endTime = deviceManager.getCurrentRealDate();
                        }
                        item.startTime = deviceManager.getCurrentRealDate();
                        // A switch is handed to the events listener, which must have been set
                        // through setActivityDashboardEventsListener; only a fresh start runs
                        // StartTask here.
                        if (alreadyStarted != null) {
                            eventsListener.onStartConfirmed(alreadyStarted, item);
                        } else {
                            start(item);
                        }
                    }
                });
            }
        }
    }

    private void start(final ActivityTrackerItem item) {
        new StartTask(item).execute();
    }

    public void onBackToActivitiesClick() {
        view.showActivitiesContainer();
    }

    public void onTimerClick(ActivityTrackerItem item) {
        new ShowDescriptionTask(item).execute();
    }

    public void onStopClick(final ActivityTrackerItem item) {
        log.toInfo(String.format("On stop click %s",item.title));
        String title = String.format("%s %s?", l10n.getStringFor(R.string.are_you_sure_to_stop_prefix), item.title);
        this.view.showConfirmDialog(title, new Runnable() {
            @Override
            public void run() {
                // The end time is stamped on confirmation, before the listener handles the stop.
                item.endTime = deviceManager.getCurrentRealDate();
                eventsListener.onStopConfirmed(item);
            }
        });
    }

    /**
     * Sends the description off the main thread. A StatusException is logged, and its message is
     * posted to the view, or dropped if the view has detached in the meantime.
     */
    public void onNewDescriptionSend(final ActivityTrackerItem item, final String desc) {
        tasksExecutor.submit(new Runnable() {
            public void run() {
                try {
                    provider.onNewDescriptionSend(item, desc);
                } catch (StatusException e) {
                    log.toError(e);
                    final String message = e.getMessage();
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (view != null) {
                                view.showError(message);
                            }
                        }
                    });
                }
            }
        });
    }

    public void showPreview(ImageView imageView, final ActivityTrackerItem item) {
        // The default icon is shown when there is no icon file name or the file is not yet in
        // storage.
        Drawable defaultIcon =  imageView.getContext().getResources().getDrawable(R.drawable.default_activity_icon);
        final String fileName = provider.getIconFileName(item);
        if (TextUtils.isEmpty(fileName)) {
            imageView.setImageDrawable(defaultIcon);
        } else {
            if (storageManager.isFileExist(fileName)) {
                previewHelper.showPreview(server, imageView, storageManager.getFile(fileName), defaultIcon);
            } else {
                imageView.setImageDrawable(defaultIcon);
                // The background job checks storage again and asks a visible view to refresh icons
                // if the file has appeared by then, and then calls downloadIcon for the item.
                tasksExecutor.submit(new Runnable() {
                    public void run() {
                        if (storageManager.isFileExist(fileName)) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    // Copies view into a local so the null check, the visibility
                                    // check and the refresh all use the same object.
                                    ActivityTrackerView currentView = view;
                                    if (currentView != null && currentView.isVisible()) {
                                        currentView.refreshIcons();
                                    }
                                }
                            });
                        }
                        provider.downloadIcon(item);
                    }
                });
            }
        }
    }

    @Override
    public void setActivityDashboardEventsListener(ActivityDashboardEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * Identifies this subscriber to the event bus.
     */
    @Override
    public Class getSubscriberClass() {
            return ActivityTrackerPresenterImpl.class;
    }

    /**
     * Only DownloadCompletedEvent is registered in onViewCreated. Any event received refreshes
     * icons if the view is attached and visible.
     */
    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        if (view != null && view.isVisible()) {
            view.refreshIcons();
        }
    }

    /**
     * Progress task for a fresh start. It passes the localized progress text and 60 seconds,
     * converted to 60000 milliseconds, to ProgressTaskDialog.
     */
    private class StartTask extends ProgressTaskDialog {
        private ActivityTrackerItem item;

        public StartTask(final ActivityTrackerItem item) {
            super(l10n.getStringFor(R.string.progress_starting), TimeUnit.SECONDS.toMillis(60));
            this.item = item;
        }

        /**
         * The timer starts here, and onInterrupted stops it again if the provider call fails.
         */
        @Override
        protected void onStarted() {
            super.onStarted();
            item.startTime = deviceManager.getCurrentRealDate();
            view.startTimer(item);
        }

        @Override
        protected void doInBackground() throws StatusException {
            provider.start(item);
        }

        @Override
        public void onCompleted() {}

        /**
         * The error is shown and the timer stopped only if the view is still attached and visible;
         * otherwise the failure is only logged.
         */
        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            if (view != null && view.isVisible()) {
                view.showError(e.getMessage());
                view.stopTimer(item);
            }
        }
    }

    /**
     * Loads the item's last description in the background and opens the add-description dialog
     * with it, if a view is still attached.
     */
    private class ShowDescriptionTask extends AsyncTask<Void, Void, String> {
        private ActivityTrackerItem item;

        public ShowDescriptionTask(ActivityTrackerItem item) {
            this.item = item;
        }

        protected String doInBackground(Void... params) {
            return provider.getLastStartedActivityDescription(item);
        }

        protected void onPostExecute(String desc) {
            if (view != null) {
                view.showAddDescriptionDialog(desc);
            }
        }
    }

    /**
     * The exception and the started item are written in doInBackground and read in onPostExecute,
     * carrying results from the worker thread to the main thread.
     */
    private class ShowInitialDataTask extends AsyncTask<Void, Void, List<ActivityTrackerItem>> {
        StatusException exception;
        ActivityTrackerItem startedItem;

        protected List<ActivityTrackerItem> doInBackground(Void... params) {
            try {
                List<ActivityTrackerItem> items = provider.getTrackerActivities();
                // An empty local list triggers a sync through the provider before filtering.
                if (items.isEmpty()) {
                    items = provider.syncTrackerActivities();
                }
                // Filtering and sorting both change the list in place, so the list returned by the
                // provider must be mutable.
                CollectionUtils.filter(items, COPredicates.correctActivityTrackerItems());
                Collections.sort(items, COComparators.activityTrackerItemsByOrder());
                startedItem = provider.getLastStartedActivity();
                return items;
            } catch (StatusException e) {
                exception = e;
                // A null result with exception set makes onPostExecute show an error toast instead
                // of data.
                return null;
            }
        }

        protected void onPostExecute(List<ActivityTrackerItem> items) {
            // If the view is gone or hidden, the loaded items are discarded and only a log entry
            // remains.
            if (view != null && view.isVisible()) {
                if (exception != null) {
                    toastProvider.showError(exception.getMessage());
                } else {
                    view.showData(items);
                    if (startedItem != null) {
                        view.startTimer(startedItem);
                    }
                }
            } else {
                log.toError("No activity tracker view, cannot finish ShowInitialDataTask");
            }
        }
    }
}
