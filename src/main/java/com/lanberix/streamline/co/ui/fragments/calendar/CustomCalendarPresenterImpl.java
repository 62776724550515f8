/*
 * Drives a calendar of custom-object records: it loads its dependencies and settings in the
 * background, feeds the calendar view with events one month at a time, and handles taps, period
 * changes and action-bar menus. onViewCreated must come first, because it starts InitTask, which
 * sets the providers, the custom object, view and appearance, and creates the cache that
 * getEventsFor reads. On a cache miss, a DownloadToCacheTask is queued on a single-thread executor
 * that runs newer requests first. That task fetches the month, merges records not yet
 * synchronized, colours them from the appearance rules, stores them and asks the view to reload.
 * The view then calls getEventsFor again, which hands each cached event to the view only once
 * until onCalendarViewDataSetChanged clears that record.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;

import com.alamkanak.weekview.WeekViewDisplayable;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.SimpleDateFormatThreadLocal;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.CalendarRecordsRetriever;
import com.lanberix.streamline.co.delegates.CalendarRecordsRetrieverImpl;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenterImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomAppearancesProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.CustomCalendarViewItem;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.TextItem;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceTextRule;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.Converter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;

class CustomCalendarPresenterImpl implements CustomCalendarPresenter, LanberixEventSubscriber {
    private static final Logger log = LoggerFactory.getLogger(CustomCalendarPresenterImpl.class);
    private CustomObject customObject;
    private CustomView customView;
    private Appearance appearance;
    private CustomCalendarView calendarView;
    private CustomInstanceProvider instanceProvider;
    private CustomActionsOnViewPresenter actionsPresenter;
    private DeviceManager deviceManager;
    private ConfigProvider configProvider;
    private L10NProvider l10n;
    private CalendarRecordsRetriever calendarRecordsRetriever;
    private LanberixEventBus eventBus;
    /**
     * Currently displayed period; it starts from getLastSavedPeriod in InitTask and changes on
     * date picks, period choice and event clicks in week mode.
     */
    private Period period;
    private UserProvider userProvider;
    /**
     * Runs InitTask; its five threads may end after three minutes idle, as set in the constructor.
     */
    private ExecutorService tasksExecutor = Executors.newFixedThreadPool(5);
    /**
     * Single-thread pool that runs DownloadToCacheTask instances one at a time, ordered by
     * CacheComparator.
     */
    private ExecutorService cacheExecutor;
    SimpleDateFormatThreadLocal dateFormat;
    /**
     * Events per (year, 1-based month), created in InitTask, so it stays null if initialisation
     * fails. It is a ConcurrentHashMap because download tasks write it on the cache thread while
     * the view's calls read it.
     */
    Map<Pair<Integer, Integer>, List<CustomCalendarEvent>> cache;
    /**
     * Events already returned to the view by getEventsFor, so that a month that is queried again
     * does not add them twice.
     */
    private List<WeekViewDisplayable<CustomCalendarEvent>> addedToCalendarView;
    private PriorityCounter priorityCounter;

    CustomCalendarPresenterImpl() {
        CacheComparator comparator = new CacheComparator();
        // 20 is only the initial capacity; the queue grows as needed, so queued downloads are
        // never rejected for lack of room.
        PriorityBlockingQueue queue = new PriorityBlockingQueue(20, comparator);
        // Core and maximum size of 1 means queued months download strictly one after another, with
        // the comparator picking the next one.
        cacheExecutor = new ThreadPoolExecutor(1, 1, 3L, TimeUnit.MINUTES, queue);
        ((ThreadPoolExecutor) cacheExecutor).allowCoreThreadTimeOut(true);
        ((ThreadPoolExecutor) tasksExecutor).setKeepAliveTime(3L, TimeUnit.MINUTES);
        ((ThreadPoolExecutor) tasksExecutor).allowCoreThreadTimeOut(true);
    }

    /**
     * The view must be stored before InitTask runs, since the task reads its arguments and server.
     */
    public void onViewCreated(CustomCalendarView calendarView) {
        this.calendarView = calendarView;
        // Initialisation does provider lookups and resource loads, so it runs on the task pool
        // rather than on the caller's thread.
        tasksExecutor.submit(new InitTask());
    }

    public Period getCurrentPeriod() {
        return period;
    }

    /**
     * Looks up the month that contains startDate and returns only events not yet handed to the
     * view; a month still downloading yields an empty list now and its events arrive after
     * onEventsDownloaded.
     */
    public List<WeekViewDisplayable<CustomCalendarEvent>> getEventsFor(Calendar startDate, Calendar endDate) {
        if (cache == null) {
            log.toTrace("Cache is not initialized yet");
            return Collections.emptyList();
        }
        // Cache keys hold the month 1-based, as expected by makeStartDate/makeEndDate
        List<CustomCalendarEvent> events = getEventsFor(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1);
        List<WeekViewDisplayable<CustomCalendarEvent>> result = new ArrayList<>(events.size());
        result.addAll(events);
        // Drops events already given to the view; the rest are recorded, so the next call for the
        // same month returns nothing new until onCalendarViewDataSetChanged.
        CollectionUtils.filter(result, new Predicate() {
            public boolean evaluate(Object object) {
                return !addedToCalendarView.contains(object);
            }
        });
        addedToCalendarView.addAll(result);
        return result;
    }

    /**
     * Returns the cached list on a hit; on a miss it queues a non-forced download. Several misses
     * for one month may queue several tasks, but every task after the first finds the key present
     * and returns at once.
     */
    private List<CustomCalendarEvent> getEventsFor(int year, int month) {
        // android.util.Pair compares its members with equals, so a freshly built pair finds an
        // existing cache key.
        Pair pair = new Pair(year, month);
        if (cache.containsKey(pair)) {
            return cache.get(pair);
        }
        cacheExecutor.execute(new DownloadToCacheTask(pair, false));
        return Collections.emptyList();
    }

    public void onCalendarViewDataSetChanged() {
        // Once the view has reloaded, every cached event must be offered again, so the record of
        // delivered events is emptied.
        addedToCalendarView.clear();
    }

    /**
     * A picked date always switches to the single-day view, scrolled to the device's current hour.
     */
    public void onDatePickFromAction(Date date) {
        log.toInfo(String.format("Date picked %s", new Object[]{date}));
        period = Period.DAY;
        calendarView.showCalendar(period, date, getCurrentHour());
        // Dashboard mode has no month title from the custom view, so it shows the picked date
        // instead, for example "March 5, 2024" over "Tuesday" in the default locale.
        if (calendarView.getMode().equals(CalendarMode.ACTIVITY_DASHBOARD)) {
            calendarView.showTitle(dateToTitle(date));
        }
    }

    public void onDatePickButtonClick() {
        actionsPresenter.onSystemDatePickActionClick();
    }

    /**
     * Hour of day, 0 to 23, of the device manager's real date, used as the scroll position when
     * the calendar is shown.
     */
    private float getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        return (float)calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Builds the "Month Year" title from a day near the middle of the visible range, so that a
     * range spanning two months is named by the month that covers most of it.
     */
    public void onFirstVisibleDayChanged(Calendar newDay) {
        Calendar monthDay = newDay;
        if (period == Period.THREE_DAYS || period == Period.WEEK) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(newDay.getTimeInMillis());
            int shift;
            // Three-day view looks one day ahead (its middle day); week view looks three days
            // ahead (the middle of seven).
            if (period == Period.THREE_DAYS) {
                shift = 1;
            } else {
                shift = 3;
            }
            // Calendar is lenient, so going past the month end rolls over; for example, a week
            // starting January 30 gives day 33, which becomes February 2, and the title reads
            // "February 2024".
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + shift);
            if (calendar.get(Calendar.MONTH) != newDay.get(Calendar.MONTH)) {
                monthDay = calendar;
            }
        }
        String month = monthDay.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
        int year = monthDay.get(Calendar.YEAR);
        calendarView.setMonthTitle(String.format(Locale.US, "%s %d", month, year));
    }

    private String dateToTitle(Date date) {
        return new SimpleDateFormat("MMMM d, yyyy\nEEEE", Locale.getDefault()).format(date);
    }

    public CustomView getCustomView() {
        return customView;
    }

    public CustomObject getCustomObject() {
        return customObject;
    }

    /**
     * Emptying the cache makes the next getEventsFor for every month miss and download again;
     * invalidateCalendar makes the view ask again.
     */
    public void onSyncClick() {
        log.toInfo("Sync action click");
        cache.clear();
        calendarView.invalidateCalendar();
    }

    /**
     * The task checks create permission in the background and then, if allowed, asks for a start
     * time.
     */
    public void onEmptyViewClicked(Calendar time) {
        (new CreateOnEmptyViewTask(time)).execute();
    }

    /**
     * Only full mode stores the period, because getLastSavedPeriod ignores the saved value in
     * dashboard mode.
     */
    public void onPeriodShown(Period period) {
        if (calendarView.getMode().equals(CalendarMode.FULL)) {
            configProvider.putString(getPeriodConfigKey(), period.name());
        }
    }

    /**
     * Unregisters from the bus that InitTask subscribed to; the null checks cover a detach that
     * happens before InitTask has set these fields.
     */
    public void onViewDetach() {
        if (actionsPresenter != null) {
            actionsPresenter.onViewDetach();
        }
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Days shown after the first visible day for the current period: 0 for DAY, 2 for THREE_DAYS
     * and 6 for WEEK.
     */
    private int getExtend() {
        Period period = getCurrentPeriod();
        switch(period) {
            case DAY:
                return 0;
            case THREE_DAYS:
                return 2;
            case WEEK:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Keeps the first visible day and redraws it with the new period, scrolled to the current
     * hour.
     */
    public void onPeriodChoose(Period period) {
        log.toInfo(String.format("On calendar period choose: %s", new Object[]{period}));
        this.period = period;
        calendarView.showCalendar(period, calendarView.getFirstVisibleDay().getTime(), getCurrentHour());
    }

    /**
     * In week view a tap zooms into that day at the event's start hour; in other periods it opens
     * the record's form, with the event id narrowed to int.
     */
    public void onEventClick(CustomCalendarEvent event) {
        if (period == Period.WEEK) {
            Calendar startTime = event.getStartTime();
            int hour = startTime.get(Calendar.HOUR_OF_DAY);
            period = Period.DAY;
            calendarView.showCalendar(Period.DAY, startTime.getTime(), hour);
        } else {
            CONavigationHelper.navigateToForm(calendarView.getServer(), customObject.getId(), (int)event.getId());
        }
    }

    public Class getSubscriberClass() {
        return CustomCalendarPresenterImpl.class;
    }

    public void onEvent(LanberixEvent lanberixEvent) {
        // The cast holds because InitTask subscribes this presenter only to
        // ActionBarMenuCreatedEvent.
        Menu menu = ((ActionBarMenuCreatedEvent)lanberixEvent).getMenu();
        // Menu events are ignored while the calendar is hidden, so another screen's menu does not
        // get calendar actions.
        if (calendarView.isShowing()) {
            switch(calendarView.getMode()) {
                case FULL:
                    actionsPresenter.onCreateActionbarMenu(menu);
                    break;
                case ACTIVITY_DASHBOARD:
                    actionsPresenter.onCreateActionbarMenuWithoutToolbar();
                    break;
            }
        }

    }

    /**
     * Reads the period stored by onPeriodShown. Dashboard mode, an empty value and any unknown
     * text all give DAY; the stored name is matched ignoring case.
     */
    private Period getLastSavedPeriod() {
        if (calendarView.getMode().equals(CalendarMode.ACTIVITY_DASHBOARD)) {
            return Period.DAY;
        }
        String lastSavedPeriod = configProvider.getStringBy(getPeriodConfigKey());
        if (TextUtils.isEmpty(lastSavedPeriod)) {
            return Period.DAY;
        } else if (lastSavedPeriod.equalsIgnoreCase(Period.THREE_DAYS.name())) {
            return Period.THREE_DAYS;
        } else {
            return lastSavedPeriod.equalsIgnoreCase(Period.WEEK.name()) ? Period.WEEK : Period.DAY;
        }
    }

    /**
     * The key is per server, custom object and view; for example, server "s", object 12 and view 3
     * give "calendar_last_period_s_12_3".
     */
    private String getPeriodConfigKey() {
        String format = "calendar_last_period_%s_%d_%d";
        String server = calendarView.getServer();
        return String.format(format, server, customObject.getId(), customView.getId());
    }

    /**
     * Replaces the sync progress text with the last sync time, an offline notice or a failure
     * notice, chosen from the exception; this happens only in full mode.
     */
    private void showSyncCompleted(StatusException exception) {
        if (!isRunningDownloadToCacheTasks() && calendarView.getMode().equals(CalendarMode.FULL)) {
            if (exception == null) {
                String lastSync = l10n.getStringFor(R.string.last_sync);
                Date currentDate = deviceManager.getCurrentRealDate();
                String readableDate = Converter.toReadableDate(l10n, currentDate.getTime(), currentDate.getTime());
                calendarView.hideSyncProgress(String.format("%s: %s", lastSync, readableDate));
            } else if (exception.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                calendarView.hideSyncProgress(l10n.getStringFor(R.string.offline));
            } else {
                calendarView.hideSyncProgress(l10n.getStringFor(R.string.sync_failed));
            }
        }

    }

    /**
     * If the active count cannot be read, the error is logged and false is returned, so the sync
     * status is still updated.
     */
    private boolean isRunningDownloadToCacheTasks() {
        try {
            return ((ThreadPoolExecutor)cacheExecutor).getActiveCount() > 1;
        } catch (Exception e) {
            log.toError(e);
            return false;
        }
    }

    /**
     * Gives each download task an increasing number, starting at 1, that CacheComparator uses to
     * order the queue.
     */
    private static final class PriorityCounter {
        private int priority = 1;

        PriorityCounter() {
        }

        int getNextPriority() {
            return this.priority++;
        }
    }

    private final class CreateOnEmptyViewTask extends ProgressTaskDialog {
        private Calendar time;
        private boolean isCreateAllowed;

        public CreateOnEmptyViewTask(Calendar time) {
            this.time = time;
        }

        /**
         * The permission check runs off the main thread. The JS environment is released once the
         * check ends.
         */
        protected void doInBackground() throws StatusException {
            CustomPermissionProvider permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);
            JSEnvironment environment = JSEnvironmentHelper.makeForInstancesView((CustomInstancesView)calendarView, JSCustomContext.UIType.CALENDAR);
            int coID = customObject.getId();
            try {
                isCreateAllowed = permissionProvider.canCreate(environment, calendarView.getServer(), coID);
            } finally {
                environment.release();
            }
        }

        /**
         * Runs after the permission check; when creating is not allowed it only logs, and no
         * dialog appears.
         */
        public void onCompleted() {
            CustomCalendarPresenterImpl.log.toInfo(String.format("Click on empty view, time is %s", time.getTime()));
            if (!isCreateAllowed) {
                CustomCalendarPresenterImpl.log.toError("Create is not allowed");
            } else {
                // The tapped time is snapped before it is shown as the dialog's initial value.
                time = round(time);
                final SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TIME).setTitle(l10n.getStringFor(R.string.event_create_time_title)).setVisualValue(time.getTime()).makePositiveButton("OK").makeNegativeButton("Cancel").build();
                dialogFragment.setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    public void onPositiveClick() {
                        // The dialog returns the time the user confirmed, which may differ from
                        // the rounded initial value.
                        Date date = (Date) dialogFragment.getNewValue();
                        Bundle args = makeStartDateArgs(date);
                        // Opens record creation with the start field preset from the chosen time.
                        actionsPresenter.onForceCreateClick(args);
                    }

                    public void onNegativeClick() {
                    }

                    public void onClearClick() {
                    }
                });
                dialogProvider.show(dialogFragment, "create_event_time");
            }
        }

        /**
         * Builds creation arguments that preset the appearance's start field to the chosen time.
         * If there is no appearance, no start field or no matching field on the object, the Bundle
         * is returned empty.
         */
        private Bundle makeStartDateArgs(Date date) {
            Bundle args = new Bundle(2);
            try {
                if (appearance == null) {
                    return args;
                }
                if (appearance.startAtField == null) {
                    return args;
                }
                CField startField = customObject.getCopyCustomFieldBy(appearance.startAtField.getId());
                if (startField == null) {
                    return args;
                }
                // The value is set on a clone, so the field obtained from the custom object keeps
                // its own value.
                CField clone = startField.clone();
                // For example, 2:30 pm on March 5, 2024 in UTC formats as "2024-03-05 14:30:00
                // +0000".
                String value = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK)).format(date);
                clone.setValue(value);
                clone.setDefaultValue(value);
                CustomFillParameter parameter = new CustomFillParameter(clone);
                ArrayList<CustomFillParameter> parameters = new ArrayList(1);
                parameters.add(parameter);
                args.putSerializable("ci_fill_parameters", parameters);
                // The field's id is also listed as modified, alongside its fill parameter.
                HashSet<Integer> modifiedFields = new HashSet(1);
                modifiedFields.add(clone.getId());
                args.putSerializable("modifiedIDs", modifiedFields);
            } catch (Exception e) {
                log.toError(e);
            }
            return args;
        }

        public void onInterrupted(StatusException statusException) {
        }

        // Snaps the time to the nearest full or half hour
        private Calendar round(Calendar time) {
            // Thresholds: 10:00 to 10:15 become 10:00, 10:45 to 10:59 round up to 11:00, and 10:16
            // to 10:44 become 10:30. The first two cases return new Calendar objects from
            // DateUtils; the last one changes the given Calendar in place and keeps its seconds.
            int minutes = time.get(Calendar.MINUTE);
            if (minutes < 16) {
                return DateUtils.truncate(time, Calendar.HOUR);
            } else if (minutes > 44) {
                return DateUtils.round(time, Calendar.HOUR);
            }
            time.set(Calendar.MINUTE, 30);
            return time;
        }
    }

    /**
     * Loads one month of calendar items into the cache and tells the view when events arrive.
     */
    private final class DownloadToCacheTask implements Runnable {
        private Pair<Integer, Integer> yearMonthPair;
        /**
         * When true, the month is downloaded again even if it is already cached.
         */
        private boolean forceSync;
        private int priority;

        DownloadToCacheTask(Pair<Integer, Integer> yearMonthPair, boolean forceSync) {
            this.yearMonthPair = yearMonthPair;
            this.forceSync = forceSync;
            // Taken at construction, so a month requested later gets a larger number and runs
            // sooner.
            priority = priorityCounter.getNextPriority();
        }

        int getPriority() {
            return priority;
        }

        public void run() {
            // Repeated requests for a month that has since been cached end here, so duplicate
            // queued tasks cost nothing.
            if (!forceSync && cache.containsKey(yearMonthPair)) {
                return;
            }
            // Downloading stops early if the view is hidden, if no approved user is logged in, or
            // if a logout is in progress.
            if (!calendarView.isShowing()) {
                return;
            }
            if (!userProvider.hasApprovedLoggedUser() || userProvider.isLogoutInProgress()) {
                return;
            }
            if (calendarView.getMode().equals(CalendarMode.FULL)) {
                calendarView.showSyncProgress(l10n.getStringFor(R.string.sync_in_progress));
            }
            int coId = customObject.getId();
            int viewId = customView.getId();
            Bundle args = calendarView.getArgs();
            // Optional filter conditions passed to the calendar through the view's arguments.
            String conditions = args.getString("calendar_conditions");
            final String server = calendarView.getServer();
            List<CustomCalendarViewItem> items = null;
            final Date startDate = makeStartDate(yearMonthPair.first, yearMonthPair.second);
            final Date endDate = makeEndDate(yearMonthPair.first, yearMonthPair.second);
            StatusException exception = null;
            try {
                items = instanceProvider.getCalendarViewItems(server, coId, viewId, startDate, endDate, conditions);
            } catch (StatusException error) {
                exception = error;
                // Falls back to locally stored items only when the device is offline and no
                // conditions are set. Any other status leaves items null, so the month is cached
                // as empty.
                if (TextUtils.isEmpty(conditions) && error.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                    items = instanceProvider.getCalendarViewItemsLocally(server, coId, viewId, startDate, endDate);
                }
            } catch (Exception e) {
                log.toError(e);
            }
            // The view may have been closed during the network call, in which case nothing is
            // cached or shown.
            if (!calendarView.isShowing()) {
                return;
            }
            if (items == null) {
                items = new ArrayList();
            }
            // Records changed locally but not yet synchronized take the place of any equal item
            // from the server, so the user sees local edits.
            List<CustomCalendarViewItem> nonSyncItems = calendarRecordsRetriever.findNotSynchronized(server, coId, viewId, startDate, endDate);
            for (CustomCalendarViewItem item : nonSyncItems) {
                if (items.contains(item)) {
                    items.remove(item);
                }
            }
            items.addAll(nonSyncItems);
            final List<CustomCalendarEvent> events = new ArrayList<>(items.size());
            if (!items.isEmpty()) {
                for (CustomCalendarViewItem item : items) {
                    completeData(item);
                    events.add(new CustomCalendarEvent(item));
                }
            }
            log.toDebug(String.format("Put events to cache for year %s month %s: %s", yearMonthPair.first, yearMonthPair.second, events));
            // Empty months are cached too, so they are not fetched again until onSyncClick clears
            // the cache.
            cache.put(yearMonthPair, events);
            // The view is asked to reload only when there is something to show.
            if (!items.isEmpty() && calendarView.isShowing()) {
                calendarView.onEventsDownloaded();
            }
            showSyncCompleted(exception);
        }

        /**
         * Takes a 1-based month; for example, (2024, 3) gives March 1, 2024 at 00:00:00.000 local
         * time.
         */
        private Date makeStartDate(Integer year, Integer month) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }

        private Date makeEndDate(Integer year, Integer month) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            // The day is set to 1 before the month changes, so a current day such as the 31st
            // cannot roll a short month over into the next one.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, month - 1);
            // For example, (2024, 2) gives February 29, 2024 at 23:59:59.999, because
            // getActualMaximum accounts for leap years.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            return cal.getTime();
        }

        /**
         * Fills in display colours from the appearance: the background starts as the default
         * colour and is replaced by the first rule whose id equals the item's rule id. Each text
         * item takes the text colour of the first matching text rule, and text items with no match
         * keep their colour.
         */
        private void completeData(final CustomCalendarViewItem item) {
            item.bgColor = appearance.defaultBackgroundColor;
            if (appearance.backgroundColorRules != null && !appearance.backgroundColorRules.isEmpty()) {
                AppearanceRule rule = CollectionUtils.find(appearance.backgroundColorRules, new Predicate<AppearanceRule>() {
                    @Override
                    public boolean evaluate(AppearanceRule object) {
                        return object.id == item.bgColorRule;
                    }
                });
                if (rule != null) {
                    item.bgColor = rule.color;
                }
            }

            if (appearance.textRules != null && !appearance.textRules.isEmpty() && item.fillParameters != null && !item.fillParameters.isEmpty()) {
                for (final TextItem textItem : item.fillParameters) {
                    AppearanceTextRule rule = CollectionUtils.find(appearance.textRules, new Predicate<AppearanceTextRule>() {
                        @Override
                        public boolean evaluate(AppearanceTextRule object) {
                            return object.id == textItem.ruleId;
                        }
                    });
                    if (rule != null) {
                        textItem.color = rule.textColor;
                    }
                }
            }
        }
    }

    // Orders queued downloads so that the most recently requested one runs first
    private final class CacheComparator<T extends DownloadToCacheTask> implements Comparator<T> {
        public int compare(T o1, T o2) {
            // Never returns 0, and the counter makes priorities unique, so there are no ties. The
            // casts assume only DownloadToCacheTask instances are passed to execute.
            return o1.getPriority() > o2.getPriority() ? -1 : 1;
        }
    }

    /**
     * Performs the setup that the rest of the presenter depends on: every field set here must be
     * ready before the view calls back.
     */
    private final class InitTask implements Runnable {
        @Override
        public void run() {
            CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
            COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            actionsPresenter = DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);
            l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
            deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
            configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
            CustomAppearancesProvider appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
            calendarRecordsRetriever = DependencyInjector.getInstance(CalendarRecordsRetrieverImpl.class);
            eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
            userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            Bundle arguments = calendarView.getArgs();
            int coID = arguments.getInt("calendar_co_id");
            String server = calendarView.getServer();
            // The custom object comes from the integer id and server passed in the view's
            // arguments.
            customObject = coProvider.getCustomBy(coID, server);
            try {
                int viewId = arguments.getInt("calendar_view_id");
                customView = viewProvider.getResource(server, coID, viewId);
                appearance = appearancesProvider.getResource(server, coID, customView.appearance);
            } catch (StatusException e) {
                CustomCalendarPresenterImpl.log.toError(e);
                calendarView.showError(e.getMessage());
                return;
            }
            dateFormat = new SimpleDateFormatThreadLocal("yyyy-MM-dd", Locale.US);
            period = getLastSavedPeriod();
            // The cache, the delivered-events list and the counter are created before
            // showCalendar, because showing the calendar can trigger getEventsFor and new download
            // tasks.
            cache = new ConcurrentHashMap(5);
            addedToCalendarView = new ArrayList(5);
            priorityCounter = new PriorityCounter();
            if (calendarView.getMode().equals(CalendarMode.FULL)) {
                calendarView.showTitle(customView.name);
            }
            // Errors from here on, including a colour string that Color.parseColor rejects, are
            // only logged, leaving the view partly set up.
            try {
                calendarView.initViews();
                Date firstDay = calendarView.getFirstDayFromSavedState();
                calendarView.showCalendar(period, firstDay, getCurrentHour());
                // Subscribed only after the calendar is shown; onViewDetach removes this
                // subscription.
                eventBus.listenEvent(CustomCalendarPresenterImpl.this, ActionBarMenuCreatedEvent.class);
                calendarView.initLegend(makeLegendItems());
                actionsPresenter.onViewCreated((CustomInstancesView)calendarView);
                calendarView.refreshActionBarMenu();
            } catch (Exception e) {
                CustomCalendarPresenterImpl.log.toError(e);
            }
        }

        /**
         * Builds legend entries: a "Default" entry for the default background colour if one is
         * set, then one entry for each background rule that has a colour, using that rule's legend
         * name.
         */
        private List<LegendItem> makeLegendItems() {
            List<LegendItem> items = new ArrayList();
            if (appearance == null) {
                return items;
            }
            if (!TextUtils.isEmpty(appearance.defaultBackgroundColor)) {
                items.add(new LegendItem(Color.parseColor(appearance.defaultBackgroundColor), "Default"));
            }
            ArrayList<AppearanceRule> rules = appearance.backgroundColorRules;
            if (rules == null) {
                return items;
            } else {
                for (AppearanceRule rule : rules) {
                    if (!TextUtils.isEmpty(rule.color)) {
                        items.add(new LegendItem(Color.parseColor(rule.color), rule.nameOnLegend));
                    }
                }
                return items;
            }
        }
    }
}
