/*
 * Shows the events and custom events of one chosen day, either in a time-based agenda or in an
 * expandable list picked by a spinner, and lets the user step between days, pick a date, sync with
 * the server and open, reschedule or inspect events. The lists for the shown day live in
 * CurrentShownData, which outlives the view so onViewCreated can redraw from it; onGetNewEvents
 * stores fresh lists there and showEvents draws them. Each draw restarts
 * CalculatePercentCompletedTask, which fills in progress data in the background and posts
 * VIEWING_EVENTS_CHANGED on the event bus, and onEvent turns that into a redraw. Server syncs run
 * in SyncSchedulerProcess progress dialogs and reload the day from the DB when done.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.notification.CONotificationsHelper;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.ReportProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.ReportProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.OpenEventTask;
import com.lanberix.streamline.core.helper.TemplateHelper;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateDescriber;
import com.lanberix.streamline.core.model.TimeBased;
import com.lanberix.streamline.events.SchedulerEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.adapter.BaseSchedulerAdapter;
import com.lanberix.streamline.ui.adapter.SchedulerEventAdapter;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.DoItNowDialog;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.widget.ProgressWheel;
import com.lanberix.streamline.ui.widget.agenda.AgendaView;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.ViewUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the three day-navigation buttons and as an event bus
 * subscriber for SchedulerEvent. It registers on the bus in onViewCreated and unregisters in
 * onDetach.
 */
public class SchedulerFragment extends AboveFragment implements View.OnClickListener,
        LanberixEventSubscriber {

    protected SimpleDateFormat dateFormat;
    protected Date todayDate;

    /**
     * Pattern for dateFormat, e.g. "05 Mar 2024". The visible date label uses its own shorter "d
     * MMM" pattern in updateDateControls.
     */
    public static final String PATTERN_DATE_SCHEDULER = "dd MMM yyyy";
    /**
     * Config key under which the spinner's selected view (0 agenda, 1 list) is stored, so the last
     * chosen view comes back on the next start.
     */
    private static final String KEY_SPINNER_VIEW_POSITION = "spinner_view_position";
    /**
     * Argument holding a day as epoch milliseconds. onViewCreated treats a missing value, read as
     * -1, as "no day given" and falls back to todayDate.
     */
    public static final String EXTRA_SHOWN_DATE = "extra_shown_date";
    /**
     * Argument holding an epoch-millisecond time the agenda scrolls to. The value 0 means no
     * scroll target, and then the saved scroll position is used instead.
     */
    public static final String EXTRA_SCROLL_TO_DATETIME = "extra_scroll_to_datetime";

    /**
     * Argument holding an event ID whose do-it-now dialog opens right after the view is created.
     * It is removed from the arguments once read, so the dialog opens only once.
     */
    public static final String EXTRA_FORCE_DO_IT_NOW_EVENT_ID =
            "extra_force_do_it_now_event_id";

    protected ExpandableListView listView;
    protected AgendaView agendaView;
    protected Spinner spinnerView;
    protected ImageView buttonToday;
    protected ImageView ivPreviousDay;
    protected ImageView ivToday;
    protected ImageView ivNextDay;
    protected TextView tvDate;
    protected SchedulerEventAdapter adapter;

    /**
     * Kept on the fragment instance rather than the view, so it survives onDestroyView and a later
     * onViewCreated can redraw the same day without reloading.
     */
    protected CurrentShownData currentShownData;

    protected COProvider coProvider;
    protected CustomInstanceProvider instanceProvider;
    protected ConfigProvider configProvider;
    protected EventProvider eventProvider;
    protected CompilationProvider compilationProvider;
    /**
     * At most one progress task is kept here. showEvents stops the previous one before starting a
     * new one, and onDestroyView stops the current one.
     */
    protected CalculatePercentCompletedTask calculateProgressThread;
    protected DeviceManager deviceManager;
    protected NavigationManager navigationManager;
    protected NotificationManager notificationManager;
    protected ReportProvider reportProvider;
    protected MultiServerProvider multiServerProvider;
    protected LanberixEventBus eventBus;

    /**
     * Cached state of the shown day: the two event lists, the date, the agenda scroll offset and
     * an optional time to scroll to. The setters copy the given lists, so later changes to a
     * caller's list do not reach the cache, and clear() empties those copies in place.
     */
    static class CurrentShownData {
        List<Event> events;
        List<CustomEvent> customEvents;
        Date date;
        int verticalScrollPosition;
        long datetimeToScrollTo;

        public CurrentShownData() {
            // Empty lists are the start value that onViewCreated checks to decide whether the day
            // still has to be loaded.
            events = Collections.emptyList();
            customEvents = Collections.emptyList();
        }

        void setEvents(List<Event> events) {
            this.events = new ArrayList<>(events);
        }

        void setCustomEvents(List<CustomEvent> customEvents) {
            this.customEvents = new ArrayList<>(customEvents);
        }

        void clear() {
            events.clear();
            customEvents.clear();
            // Only the lists and the scroll offset are reset. date and datetimeToScrollTo keep
            // their values, so callers set the new date themselves, as the date picker does
            // through updateDateControls.
            verticalScrollPosition = 0;
        }
    }

    /**
     * Dependencies are fetched during construction, so the providers are ready before any
     * lifecycle callback runs. The shown date stays null until onViewCreated or a navigation call
     * sets it.
     */
    public SchedulerFragment() {
        super(SchedulerFragment.class);
        injectDependencies();
        dateFormat = new SimpleDateFormat(PATTERN_DATE_SCHEDULER);
        currentShownData = new CurrentShownData();
    }

    /**
     * Fills every provider field from DependencyInjector. It is protected so a subclass can
     * override it to supply other instances, and it runs from the constructor.
     */
    protected void injectDependencies() {
        eventProvider = DependencyInjector.getInstance(EventProviderImpl.class);
        compilationProvider = DependencyInjector.getInstance(CompilationProviderImpl.class);
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        notificationManager = DependencyInjector.getInstance(NotificationManager.class);
        reportProvider = DependencyInjector.getInstance(ReportProviderImpl.class);
        multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // todayDate is taken again on each view creation. Every "is this today" check in the class
        // compares against this value, not against the live clock.
        todayDate = deviceManager.getCurrentRealDate();
        View view = inflater.inflate(R.layout.scheduler_fragment, null);
        initViews(view);

        ivPreviousDay.setOnClickListener(this);
        ivToday.setOnClickListener(this);
        ivNextDay.setOnClickListener(this);
        // The date label gets a click listener that does nothing. applyFeatures may later add a
        // touch listener that opens a date picker.
        tvDate.setOnClickListener(new NoOpClickListener());
        return view;
    }

    /**
     * Looks up every view and attaches its listeners. It must run before onCreateView sets the
     * navigation click listeners, since those use the fields filled here.
     */
    private void initViews(View view) {
        initSpinners(view);
        listView = ViewUtils.getExpandableListView(view, R.id.listView);
        listView.setOnChildClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());

        agendaView = (AgendaView) view.findViewById(R.id.agendaView);
        agendaView.setEmptyEventLongClickListener(new AgendaEmptyLongClickListener());
        buttonToday = ViewUtils.getImageView(view, R.id.buttonToday);

        ivPreviousDay = (ImageView) view.findViewById(R.id.iv_previous_day);
        ivToday = (ImageView) view.findViewById(R.id.iv_today);
        ivNextDay = (ImageView) view.findViewById(R.id.iv_next_day);
        tvDate = (TextView) view.findViewById(R.id.tv_date);
    }

    /**
     * The spinner's entries come from the scheduler_spinner array. Position 0 is the agenda and
     * position 1 the list, matching the switch cases in showEvents, notifyDataSetChanged and
     * SpinnerViewSelectedListener.
     */
    protected void initSpinners(View view) {
        spinnerView = (Spinner) view.findViewById(R.id.spinnerView);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.scheduler_spinner, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_drop_down);
        // Apply the adapter to the spinner
        spinnerView.setAdapter(adapter);
        // The stored view position is read with default 0, so a first start shows the agenda.
        // SpinnerViewSelectedListener writes the position back on each selection.
        int viewPosition = configProvider.getIntBy(KEY_SPINNER_VIEW_POSITION, 0);
        spinnerView.setSelection(viewPosition);
        spinnerView.setOnItemSelectedListener(new SpinnerViewSelectedListener());
    }

    /**
     * Hides the bucket, near-events and old-reports menu items unless the user has the matching
     * feature. Every other item is always available.
     */
    @Override
    public boolean isMenuItemAvailable(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_scheduler_bucket:
                return userProvider.isFeatureAllowed(Feature.BUCKET);
            case R.id.menu_scheduler_near:
                return userProvider.isFeatureAllowed(Feature.LOOK_NEAR_EVENTS);
            case R.id.menu_scheduler_old:
                return userProvider.isFeatureAllowed(Feature.OLD_REPORTS);
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments decide how the data is loaded. With extra_data_set_updated, the shown date is
        // reloaded from the DB. If nothing is cached, the shown date is loaded and a background
        // sync starts. Otherwise the cached lists are redrawn and the agenda scroll position is
        // restored.
        boolean dataSetUpdated = false;
        // Stays 0, meaning no scroll target, unless the arguments give a time.
        long datetimeToScrollTo = 0;
        if (getArguments() != null) {
            long shownDateTimestamp = getArguments().getLong(EXTRA_SHOWN_DATE, -1);
            if (shownDateTimestamp != -1) {
                currentShownData.date = new Date(shownDateTimestamp);
                updateDateControls(currentShownData.date);
            }
            dataSetUpdated = getArguments().getBoolean("extra_data_set_updated", false);
            datetimeToScrollTo = getArguments().getLong(EXTRA_SCROLL_TO_DATETIME, 0);
        }
        // With no date from the arguments and none cached from an earlier view, today is shown.
        if (currentShownData.date == null) {
            currentShownData.date = todayDate;
        }
        updateDateControls(currentShownData.date);

        // Stored before any drawing, because showEventsInAgenda reads it from currentShownData to
        // decide between scrolling to a time and restoring the saved offset.
        currentShownData.datetimeToScrollTo = datetimeToScrollTo;
        if (dataSetUpdated) {
            // scroll positions are reset, updated events from db
            onGetNewEvents(eventProvider.getEventsBy(currentShownData.date), eventProvider.getCustomEventsBy(currentShownData.date));
        } else if (currentShownData.events.isEmpty() && currentShownData.customEvents.isEmpty()) {
            // This branch loads the events of the shown date, which EXTRA_SHOWN_DATE may have set
            // above.
            onGetNewEvents(eventProvider.getEventsBy(currentShownData.date), eventProvider.getCustomEventsBy(currentShownData.date));
            // After drawing the cached DB contents, a sync runs on a plain thread with no progress
            // dialog. Any new data arrives later through the event bus.
            syncInBackground();
        } else {
            // Redraws the lists kept from the previous view with restoreScrollPosition set, so the
            // agenda returns to the offset saved when the user last clicked an item or when a
            // refresh ran.
            showEvents(currentShownData.events, currentShownData.customEvents, true);
        }

        if (getArguments() != null && getArguments().containsKey(EXTRA_FORCE_DO_IT_NOW_EVENT_ID)) {
            int eventID = getArguments().getInt(EXTRA_FORCE_DO_IT_NOW_EVENT_ID);
            Event event = eventProvider.findEventInDB(eventID);
            // The key is removed before the dialog is shown, so a later re-creation of the view
            // with the same Bundle does not open the dialog again.
            getArguments().remove(EXTRA_FORCE_DO_IT_NOW_EVENT_ID);
            if (event != null) {
                showDoItNowDialog(event, true);
            }
        }
        eventBus.listenEvent(this, SchedulerEvent.class);
    }

    /**
     * The one path by which freshly loaded lists become the cached day: it copies them into
     * currentShownData and draws them without restoring scroll.
     */
    protected void onGetNewEvents(List<Event> events, List<CustomEvent> customEvents) {
        currentShownData.setEvents(events);
        currentShownData.setCustomEvents(customEvents);
        showEvents(events, customEvents, false);
    }

    /**
     * Draws the given lists in whichever view the spinner selects, then restarts the progress task
     * for the given events. The menu filters call it with one list replaced by an empty one, which
     * changes the display but not the cached lists, so the next full refresh shows both kinds
     * again.
     */
    protected void showEvents(List<Event> events, List<CustomEvent> customEvents, boolean restoreScrollPosition) {
        switch(spinnerView.getSelectedItemPosition()) {
            case 0:
                showEventsInAgenda(events, customEvents, restoreScrollPosition);
                break;
            case 1:
                showEventsInListView(events, customEvents);
                break;
        }
        if (calculateProgressThread != null) {
            calculateProgressThread.stopIfRunning();
        }
        // A new task copies the list, so changes to it after this point do not affect the
        // calculation.
        if (events != null) {
            calculateProgressThread = new CalculatePercentCompletedTask(events);
            calculateProgressThread.start();
        }
    }

    /**
     * Rebuilds the agenda from scratch on each call. Each event is wrapped in an AgendaEvent or
     * AgendaCustomEvent, whose times are clipped to currentShownData.date, so that date must be
     * set before this runs.
     */
    protected void showEventsInAgenda(List<Event> events, List<CustomEvent> customEvents, boolean restoreScrollPosition) {
        log.toDebug("Show events in agenda");
        agendaView.clear();

        for (Event event : events) {
            AgendaEvent agendaEvent = new AgendaEvent(event);
            if (isEventFullDay(event)) {
                log.toTrace(String.format("Add full day event %d", event.getID()));
                agendaView.add((AgendaView.FullDayEvent) agendaEvent);
            } else {
                log.toTrace(String.format("Add event %s", event));
                agendaView.add(agendaEvent);
            }
        }
        for (CustomEvent event : customEvents) {
            AgendaCustomEvent agendaEvent = new AgendaCustomEvent(event);
            if (isEventFullDay(event)) {
                log.toTrace(String.format("Add full day custom event %d", event.getID()));
                agendaView.add((AgendaView.FullDayEvent) agendaEvent);
            } else {
                log.toTrace(String.format("Add  custom event %d", event.getID()));
                agendaView.add(agendaEvent);
            }
        }
        agendaView.notifyEventsChanged();

        // automatically go to the time defined in extra
        if (currentShownData.datetimeToScrollTo != 0) {
            Date date = new Date(currentShownData.datetimeToScrollTo);
            agendaView.setInitialScrollDateTime(date);
        } else if (restoreScrollPosition) {
            agendaView.setVerticalScrollPosition(currentShownData.verticalScrollPosition);
        }
    }

    /**
     * Treats an event as full day in two cases: it starts before and ends after todayDate's day,
     * or it lasts more than 23 hours 30 minutes, which is 1410 minutes. For example, 00:00 to
     * 23:45 on any day is 1425 minutes and counts as full day, while 08:00 to 20:00 is 720 minutes
     * and does not unless it spans all of today.
     */
    protected boolean isEventFullDay(TimeBased timeBased) {
        // Both sides are compared in whole minutes, so seconds and milliseconds are dropped before
        // comparing.
        long eventStartMinutes = TimeUnit.MILLISECONDS.toMinutes(timeBased.getStartTime().getTime());
        long eventEndMinutes = TimeUnit.MILLISECONDS.toMinutes(timeBased.getEndTime().getTime());

        Date today = todayDate;
        long dayStartMinutes = TimeUnit.MILLISECONDS.toMinutes(DateUtils.startOfDay(today).getTime());
        long dayEndMinutes = TimeUnit.MILLISECONDS.toMinutes(DateUtils.endOfDay(today).getTime());

        return (eventStartMinutes < dayStartMinutes && eventEndMinutes > dayEndMinutes) ||
                (eventEndMinutes - eventStartMinutes) > TimeUnit.HOURS.toMinutes(23) + 30;
    }

    /**
     * A new adapter is built on each call, holding events first and then custom events. The
     * progress display depends on the REPORT_PROGRESS feature, checked at the time of this call.
     */
    protected void showEventsInListView(List<Event> events, List<CustomEvent> customEvents) {
        boolean showProgress = userProvider.isFeatureAllowed(Feature.REPORT_PROGRESS);
        List<BaseSchedulerAdapter.Visitable> schedulerItems = new ArrayList<BaseSchedulerAdapter.Visitable>(events.size() + customEvents.size());
        schedulerItems.addAll(events);
        schedulerItems.addAll(customEvents);

        adapter = new SchedulerEventAdapter(schedulerItems, showProgress);
        listView.setAdapter(adapter);
    }

    /**
     * Unlike syncInBackground, this runs inside a progress dialog and reloads today's events from
     * the DB when it completes.
     */
    protected void sync() {
        new SyncSchedulerProcess(todayDate).execute();
    }

    protected void syncInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                eventProvider.backgroundSync();
            }
        }).start();
    }

    /**
     * Refreshes the current view without reloading from the DB. The agenda is rebuilt from the
     * cached lists, keeping its scroll offset, while the list only asks its existing adapter to
     * rebind, which picks up changes made to the same Event objects, such as the progress data set
     * by CalculatePercentCompletedTask.
     */
    protected void notifyDataSetChanged() {
        switch (spinnerView.getSelectedItemPosition()) {
            case 0:
                // The offset is read before the rebuild clears the agenda, otherwise it would be
                // lost.
                currentShownData.verticalScrollPosition =
                        agendaView.getVerticalScrollPosition();
                showEventsInAgenda(currentShownData.events, currentShownData.customEvents, true);
                break;
            case 1:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.scheduler);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.scheduler;
    }

    /**
     * Maps each action bar item to an action and logs its label. Items not listed here do nothing
     * and log nothing, because menuName stays null.
     */
    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        int idButton = menuItem.getItemId();
        String menuName = null;

        NavigationPage.Builder pageDetailsBuilder = new NavigationPage.Builder();

        switch (idButton) {
            case R.id.menu_scheduler_sync:
                menuName = "Sync";
                // Syncs only when the provider reports a need or the unlimited-sync setting is on;
                // otherwise a toast says the list is up to date.
                syncSchedulerIfNeeded();
                break;
            case R.id.menu_scheduler_near:
                menuName = "Near by";
                Bundle bundle = new Bundle(1);
                bundle.putBoolean("show_near_events", true);
                NavigationPage page = new NavigationPage.Builder().setArguments(bundle)
                        .buildForClass(MapEventsFragment.class);
                navigationManager.navigateTo(page);
                break;
            case R.id.menu_scheduler_old:
                menuName = "Old reports";
                // open reports list
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(OldReportsFragment.class));
                break;
            case R.id.menu_scheduler_create:
                menuName = "Create event";
                Bundle args = new Bundle(1);
                Date currentDate = currentShownData.date;
                // The new event's start is built by DateUtils.merge from the shown date and the
                // current real time, so creating from another day still starts near the current
                // time of day.
                Date nowDate = DateUtils.merge(currentDate, deviceManager.getCurrentRealDate());
                args.putLong("start_time", nowDate.getTime());
                pageDetailsBuilder.setArguments(args);
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(EventCreateFragment.class));
                break;
            case R.id.menu_scheduler_bucket:
                menuName = "My bucket";
                navigationManager.navigateTo(pageDetailsBuilder.buildForClass(BucketFragment.class));
                break;
            case R.id.menu_scheduler_filter_all:
                showEvents(currentShownData.events, currentShownData.customEvents, false);
                menuName = "Filter all";
                break;
            case R.id.menu_scheduler_filter_events:
                showEvents(currentShownData.events, Collections.<CustomEvent>emptyList(), false);
                menuName = "Filter events";
                break;
            case R.id.menu_scheduler_filter_tickets:
                showEvents(Collections.<Event>emptyList(), currentShownData.customEvents, false);
                menuName = "Filter tickets";
                break;
        }
        if (menuName != null) {
            log.toInfo(String.format("'%s' menu clicked", menuName));
        }
    }

    /**
     * Reads the "settingSchedulerUnlimitedSync" setting with default false. When it is true, a
     * sync runs on every request regardless of needToSync.
     */
    protected void syncSchedulerIfNeeded() {
        boolean unlimitedSyncAllowed;
        unlimitedSyncAllowed = configProvider.getBoolBy("settingSchedulerUnlimitedSync", false, false);
        if (eventProvider.needToSync() || unlimitedSyncAllowed) {
            sync();
        } else {
            toastProvider.showInfo(l10n.getStringFor(R.string.events_list_up_to_date));
        }
    }

    /**
     * Runs on the feature set. The date picker is enabled by adding a touch listener to the date
     * label, on top of its no-op click listener.
     */
    @Override
    public void applyFeatures() {
        // replace normal spinner onTouchListener to feature if it needed
        if (userProvider.isFeatureAllowed(Feature.SCHEDULER_DATE_PICKER)) {
            tvDate.setOnTouchListener(new SpinnerDateTouchListener());
        }
    }

    /**
     * Besides setting the label, this also stores the date in currentShownData, so calling it is
     * enough to change the shown day. The label uses the configured locale, e.g. "5 Mar" for
     * English.
     */
    protected void updateDateControls(Date date) {
        currentShownData.date = date;
        String localeName = ConfigHelper.getLocaleName(configProvider);
        Locale locale = new Locale(localeName);
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM", locale);
        String dateText = sdf.format(date);
        tvDate.setText(dateText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The provider state is saved on a new thread so that pausing does not wait on it. The
        // thread is not joined.
        Thread saveState = new Thread(new Runnable() {
            @Override
            public void run() {
                eventProvider.saveState();
            }
        });
        saveState.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the progress task so it does not keep working on the old view's events after that
        // view is gone.
        if (calculateProgressThread != null) {
            calculateProgressThread.stopIfRunning();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the listenEvent call in onViewCreated. Registration happens on each view
        // creation, while unregistering happens only when the fragment detaches.
        eventBus.unregister(this);
    }

    /**
     * Any position other than 0 or 1 keeps the agenda visible. The two views are shown and hidden
     * in opposite ways, so exactly one of them is visible.
     */
    final class SpinnerViewSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            boolean showAgenda = true;
            switch (position) {
                case 0: {
                    showAgenda = true;
                    break;
                }
                case 1:
                    showAgenda = false;
                    break;
            }
            ViewUtils.setVisible(agendaView, showAgenda);
            ViewUtils.setVisible(listView, !showAgenda);
            // Redraws the cached day in the newly chosen view before saving the choice, so the
            // switch needs no reload.
            showEvents(currentShownData.events, currentShownData.customEvents, false);

            configProvider.putInt(KEY_SPINNER_VIEW_POSITION, position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Consumes every touch on the date label and acts only on ACTION_UP. Returning true for the
     * other actions keeps the view's own click handling from running.
     */
    class SpinnerDateTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            log.toInfo("Date spinner clicked");
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory
                    .create(SimpleDialogFragment.DialogType.DATE)
                    .setTitle(l10n.getStringFor(R.string.select_date))
                    .setCancelable(true)
                    .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                @Override
                public void onValueChanged(Object oldValue, Object newValue) {
                    Date pickedDate = (Date) newValue;
                    log.toInfo(String.format("Date chosen by spinner: %s", newValue));
                    List<Event> events = eventProvider.getEventsBy(pickedDate);
                    List<CustomEvent> customEvents = eventProvider.getCustomEventsBy(pickedDate);
                    // The agenda, the list adapter and the cache are all cleared before the new
                    // day is loaded, so nothing from the old day remains if the sync for the new
                    // day finds no events.
                    agendaView.clear();
                    // clear previous events
                    if (adapter != null) {
                        adapter.clear();
                    }
                    currentShownData.clear();
                    updateDateControls(pickedDate);
                    // When the DB has nothing for the picked day, that day is fetched from the
                    // server; SyncSchedulerProcess shows the results or warns when the day stays
                    // empty.
                    if (events.isEmpty() && customEvents.isEmpty()) {
                        new SyncSchedulerProcess(pickedDate).execute();
                    } else {
                        onGetNewEvents(events, customEvents);
                    }
                }
            })
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                    .build();
            dialogProvider.show(dialogFragment, "scheduler_select_date");
            return true;
        }
    }

    /**
     * Returns the shown date moved by the given number of days, e.g. -1 for the previous day and 1
     * for the next. Calendar handles month and year rollover, so one day after 31 Dec is 1 Jan of
     * the next year.
     */
    private GregorianCalendar getGregorianDayForPosition(final int position) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(currentShownData.date);
        calendar.add(Calendar.DAY_OF_MONTH, position);
        return calendar;
    }

    /**
     * Updates the date label first. Then it shows the DB contents for the date, and also syncs that
     * date from the server if there are neither events nor custom events.
     */
    private void updateEventsOnDate(final Date date) {
        // Both lists are read before the label changes, and both branches below store and draw
        // them, so an empty day clears the display at once while the sync runs.
        List<Event> events = eventProvider.getEventsBy(date);
        List<CustomEvent> customEvents = eventProvider.getCustomEventsBy(date);
        updateDateControls(date);
        // if events not exists, attempt to sync
        if (events.isEmpty() && customEvents.isEmpty()) {
            onGetNewEvents(events, customEvents);
            new SyncSchedulerProcess(date).execute();
        } else {
            onGetNewEvents(events, customEvents);
        }
    }

    @Override
    public void onClick(View v) {
        // The previous and next buttons move relative to the shown date, while Today jumps
        // straight to todayDate. The Today path passes todayDate itself, so SyncSchedulerProcess
        // sees it as equal to today and uses the today sync.
        switch (v.getId()) {
            case R.id.iv_previous_day: {
                log.toInfo("Btn `Previous Day` clicked");
                Date prevDayDate = getGregorianDayForPosition(-1).getTime();
                currentShownData.date = prevDayDate;
                updateEventsOnDate(prevDayDate);
                break;
            }
            case R.id.iv_today: {
                log.toInfo("Btn `Today` clicked");
                updateEventsOnDate(todayDate);
                break;
            }
            case R.id.iv_next_day: {
                log.toInfo("Btn `Next Day` clicked");
                Date nextDayDate = getGregorianDayForPosition(1).getTime();
                currentShownData.date = nextDayDate;
                updateEventsOnDate(nextDayDate);
                break;
            }
        }
    }

    /**
     * Delegates to OpenEventTask and returns its result, which the list listener passes back as
     * "click handled".
     */
    protected boolean onEventClick(Event event) {
        log.toInfo(String.format("List item clicked for event %s", event));
        OpenEventTask task = new OpenEventTask(event, this);
        return task.open();
    }

    /**
     * Shows a confirmation dialog that, when saved, runs DoItNowTask to move the item to the
     * current time. Only EVENT and CUSTOM_EVENT items get a dialog; for any other type nothing is
     * shown. forceOpen makes DoItNowTask open an EVENT after moving it.
     */
    public void showDoItNowDialog(final BaseSchedulerAdapter.Visitable visitable, final boolean forceOpen) {
        DoItNowDialog.ButtonClickListener listener = new DoItNowDialog.ButtonClickListener() {
            @Override
            public void onSaveClick() {
                new DoItNowTask(visitable, forceOpen).execute();
            }
        };
        DoItNowDialog dialog = null;
        if (visitable.getType() == BaseSchedulerAdapter.Visitable.Type.EVENT) {
            dialog = new DoItNowDialog((Event) visitable, listener);
        } else if (visitable.getType() == BaseSchedulerAdapter.Visitable.Type.CUSTOM_EVENT) {
            dialog = new DoItNowDialog((CustomEvent) visitable, listener);
        }
        if (dialog != null) {
            dialogProvider.show(dialog, "do it now");
        }
    }

    /**
     * A custom event that is not on todayDate's day and year first offers to move it to now.
     * Otherwise the form is prepared in a background task and opened on success.
     */
    protected void onCustomEventClick(final CustomEvent event) {
        log.toInfo(String.format("Agenda item clicked for custom event id: %d", event.id));

        // if day or year of the event is not the same, open do it now dialog
        if (!DateUtils.isDayAndYearSame(event.getStartTime(), todayDate)) {
            log.toTrace("Event is scheduled not for today, show do it now dialog");
            showDoItNowDialog(event, false);
            return;
        }

        // The agenda offset is saved before leaving, so returning to this fragment restores the
        // same scroll position.
        currentShownData.verticalScrollPosition =
                agendaView.getVerticalScrollPosition();

        ProgressTaskDialog task = new ProgressTaskDialog(l10n.getStringFor(R.string.progress_please_wait)) {
            @Override
            protected void doInBackground() throws StatusException {
                // Both calls use the default host, and a StatusException from either call ends the
                // task in onInterrupted with a toast instead of navigating.
                coProvider.tryToBuildCO(event.coId, multiServerProvider.getDefaultHost());
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add(event.ciId);
                instanceProvider.syncInstancesFor(multiServerProvider.getDefaultHost(), ids, event.coId);
            }

            @Override
            public void onCompleted() {
                Bundle bundle = new Bundle(3);
                bundle.putString("server", multiServerProvider.getDefaultHost());
                bundle.putInt("form_co_id", event.coId);
                bundle.putInt("form_ci_id", event.ciId);

                NavigationPage page = new NavigationPage.Builder().setArguments(bundle).buildForClass(CustomFieldsFragment.class);
                // The extra false argument differs from the other navigateTo calls here; its
                // effect depends on NavigationManager.
                navigationManager.navigateTo(page, false);
            }

            @Override
            public void onInterrupted(StatusException exception) {
                toastProvider.showError(exception.getMessage());
            }
        };
        task.execute();
    }

    /**
     * Opens EventInfoFragment in the mode matching the item type, so custom events get
     * CUSTOM_EVENT mode and every other type EVENT mode.
     */
    protected void showEventInfoDialog(BaseSchedulerAdapter.Visitable event) {
        Bundle args = new Bundle(2);
        int type = EventInfoFragment.Mode.EVENT.getType();
        if (event.getType() == BaseSchedulerAdapter.Visitable.Type.CUSTOM_EVENT) {
            type = EventInfoFragment.Mode.CUSTOM_EVENT.getType();
        }
        args.putInt("mode", type);
        args.putInt("event_id", event.getID());
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(EventInfoFragment.class);
        navigationManager.navigateTo(page);
    }

    /**
     * Screen notification that counts events for this screen. The message is the localized label
     * followed by the count, e.g. "<label>: 3", and it points back to SchedulerFragment.
     */
    public static class Notification extends ScreenNotification {

        private int eventsCount;


        public Notification(int eventsCount) {
            this.eventsCount = eventsCount;
        }

        @Override
        public String getMessage() {
            // The L10N provider is looked up on each call, because this static class has no access
            // to the fragment's l10n field.
            L10NProvider l10nProvider = DependencyInjector.getInstance
                    (L10NProviderImpl.class);
            String eventsString = l10nProvider.getStringFor
                    (R.string.notification_line_events);
            return String.format("%s: %s", eventsString,
                    eventsCount);
        }

        @Override
        public Class<? extends AboveFragment> getResponsibleScreenClass() {
            return SchedulerFragment.class;
        }

        @Override
        public int getCount() {
            return eventsCount;
        }
    }

    /**
     * Routes list child clicks by item type. Event clicks return whatever onEventClick returns,
     * custom event clicks always count as handled, and other types are left unhandled.
     */
    class ItemClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
            BaseSchedulerAdapter.Visitable item = (BaseSchedulerAdapter.Visitable) adapter.getChild(groupPosition, childPosition);
            switch (item.getType()) {
                case EVENT:
                    return onEventClick((Event) item);
                case CUSTOM_EVENT:
                    return onCustomEventClick((CustomEvent) item);
                default:
                    return false;
            }
        }

        boolean onEventClick(Event selectedEvent) {
            return SchedulerFragment.this.onEventClick(selectedEvent);
        }

        boolean onCustomEventClick(CustomEvent customEvent) {
            SchedulerFragment.this.onCustomEventClick(customEvent);
            return true;
        }
    }

    /**
     * Reads the row type from the id argument and acts only on child rows. Group rows and unknown
     * types return false, so the list's default long-click handling applies.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                // The flat position is converted to a packed group and child position, since the
                // adapter is indexed by group and child.
                long packedPosition = listView.getExpandableListPosition(position);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                BaseSchedulerAdapter.Visitable visitable = (BaseSchedulerAdapter.Visitable) adapter.getChild(groupPosition,
                        childPosition);
                switch (visitable.getType()) {
                    case EVENT:
                        Event event = (Event) visitable;
                        showEventInfoDialog(event);
                        return true;
                    case CUSTOM_EVENT:
                        CustomEvent customEvent = (CustomEvent) visitable;
                        showEventInfoDialog(customEvent);
                        return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Moves an event or custom event so it starts now and keeps its duration, stores the change,
     * then reloads today. For example, 09:00 to 10:30 with a current time of 14:12 becomes 14:12
     * to 15:42.
     */
    class DoItNowTask extends ProgressTaskDialog {
        private BaseSchedulerAdapter.Visitable visitable;
        private boolean forceOpen;

        public DoItNowTask(BaseSchedulerAdapter.Visitable visitable, boolean forceOpen) {
            super(l10n.getStringFor(R.string.progress_getting_event));
            this.visitable = visitable;
            this.forceOpen = forceOpen;
        }

        @Override
        protected void doInBackground() throws StatusException {
            try {
                // The item is cast to TimeBased without a type check, so every Visitable passed
                // here has to also be TimeBased, as Event and CustomEvent are in this class.
                TimeBased timeBased = (TimeBased) visitable;
                long duration = timeBased.getEndTime().getTime() - timeBased.getStartTime().getTime();
                Date startDate = deviceManager.getCurrentRealDate();
                Date endDate = new Date(startDate.getTime() + duration);
                timeBased.setStartTime(startDate);
                timeBased.setEndTime(endDate);
                if (visitable.getType() == BaseSchedulerAdapter.Visitable.Type.EVENT) {
                    Event event = (Event) visitable;
                    // Offline-created events go through moveEvent with the new times, and all
                    // other events through updateEvent. Custom events always use
                    // updateCustomEvent.
                    if (event.isCreatedInOffline()) {
                        eventProvider.moveEvent(event, startDate, endDate);
                    } else {
                        eventProvider.updateEvent((Event) visitable);
                    }
                } else if (visitable.getType() == BaseSchedulerAdapter.Visitable.Type.CUSTOM_EVENT) {
                    eventProvider.updateCustomEvent((CustomEvent) visitable);
                }
            } catch (SQLException e) {
                log.toError(e);
                // A database failure is turned into a local-error StatusException, so
                // onInterrupted shows it as a toast instead of it escaping the task.
                throw new StatusException(ResponseStatusProvider.CODE_LOCAL_ERROR);
            }
        }

        @Override
        public void onCompleted() {
            // After the move the item is on today, so today's lists are loaded and the label is
            // reset to today, whatever day was shown before.
            onGetNewEvents(eventProvider.getEventsToday(), eventProvider.getCustomEventsBy(todayDate));
            updateDateControls(todayDate);
            if (visitable.getType() == BaseSchedulerAdapter.Visitable.Type.EVENT && forceOpen) {
                // The OpenEventTask is given a null fragment here, unlike onEventClick, which
                // passes this.
                OpenEventTask task = new OpenEventTask((Event) visitable, null);
                task.open();
            }
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }

    /**
     * Base for agenda items that fixes the displayed start and end once in the constructor. They
     * are clipped to currentShownData.date, so the date must be set before the items are built.
     */
    abstract class AgendaEventBase implements AgendaView.Event {

        protected TimeBased timeBased;
        protected Date startTime;
        protected Date endTime;

        protected AgendaEventBase(TimeBased timeBased) {
            this.timeBased = timeBased;
            initStarEndTimes();
        }

        /**
         * Clips the item to the shown day, then stretches anything shorter than 30 minutes to
         * exactly 30. Usually the end is pushed later; when the end is less than 30 minutes before
         * the day's end, the start is pulled earlier instead. Example: 10:00 to 10:10 gives dif of
         * 10 minutes and becomes 10:00 to 10:30; if the day ends at 23:59:59, 23:50 to 23:55
         * becomes 23:25 to 23:55.
         */
        protected void initStarEndTimes() {
            long eventStartMinutes = TimeUnit.MILLISECONDS.toMinutes(timeBased.getStartTime().getTime());
            long eventEndMinutes = TimeUnit.MILLISECONDS.toMinutes(timeBased.getEndTime().getTime());

            Date today = currentShownData.date;
            Date startDayDate = DateUtils.startOfDay(today);
            long dayStartMinutes = TimeUnit.MILLISECONDS.toMinutes(startDayDate.getTime());
            Date endDayDate = DateUtils.endOfDay(today);
            long dayEndMinutes = TimeUnit.MILLISECONDS.toMinutes(endDayDate.getTime());

            // An event that began on an earlier day is shown from the start of the day, and one
            // ending on a later day is shown to its end.
            startTime = (eventStartMinutes < dayStartMinutes) ? startDayDate : timeBased.getStartTime();
            endTime = (eventEndMinutes > dayEndMinutes) ? endDayDate : timeBased.getEndTime();

            long dif = endTime.getTime() - startTime.getTime();
            long partial = TimeUnit.MINUTES.toMillis(30);

            if (dif < partial) {
                if (endDayDate.getTime() - endTime.getTime() < partial) {
                    startTime = new Date(startTime.getTime() - partial + dif);
                } else {
                    endTime = new Date(endTime.getTime() + partial - dif);
                }
            }
        }

        public Date getStart() {
            return startTime;
        }

        public Date getEnd() {
            return endTime;
        }

        @Override
        public abstract View getView();

        /**
         * True for items whose displayed span is 30 minutes or less. After the stretching in
         * initStarEndTimes this holds for the items that were originally 30 minutes or shorter,
         * and these get the compact layout without a subtitle or progress wheel.
         */
        protected boolean hasMinimumPeriod() {
            return (endTime.getTime() - startTime.getTime()) <= TimeUnit.MINUTES.toMillis(30);
        }

        /**
         * Items of up to one hour hide the icon row in AgendaEvent, since there is too little
         * height for it.
         */
        boolean isEventShort() {
            long duration = endTime.getTime() - startTime.getTime();
            return duration <= TimeUnit.HOURS.toMillis(1);
        }
    }

    /**
     * Agenda item for a normal Event. Its view is built on the first getView call and reused after
     * that, so changes to the event show only when the agenda is rebuilt with new items.
     */
    class AgendaEvent extends AgendaEventBase {
        View view;
        Event event;

        AgendaEvent(Event event) {
            super(event);
            this.event = event;
        }

        @Override
        public View getView() {
            if(view == null) {
                String activityFormatTitle = "%s - %s";
                String activityName = event.activity.getName();

                // Full-day status here is checked against todayDate through isEventFullDay, the
                // same check showEventsInAgenda used to place the item.
                boolean isEventFullDay = isEventFullDay(event);

                int viewLayoutResID;
                if(isEventFullDay) {
                    viewLayoutResID = R.layout.agenda_event_full;
                } else {
                    viewLayoutResID = R.layout.agenda_event;
                }

                // The inflater comes from the injected Context rather than from getActivity, so
                // building the view does not rely on the fragment being attached.
                Context context = DependencyInjector.getInstance(Context.class);
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(viewLayoutResID, null);
                TextView agendaEventTitle = ViewUtils.getTextView(view, R.id.title);
                ProgressWheel progressWheel = ViewUtils.getProgressWheel(view, R.id.progressWheel);

                String titleText;
                if(isEventFullDay) {
                    // for full day set site and activity name as title without subtitle
                    if(!event.hasSite()) {
                        titleText = activityName;
                    } else {
                        titleText = String.format(activityFormatTitle, event.site.getSiteID(), activityName);
                    }
                    updateWheel(progressWheel, false);
                } else {
                    if (hasMinimumPeriod()) {
                        // Items of 30 minutes or less get a small top padding from the dp2
                        // dimension, so the title fits the short height.
                        int topPaddingInDp = getResources().getDimensionPixelOffset(R.dimen.dp2);
                        view.setPadding(view.getPaddingLeft(), topPaddingInDp, view.getPaddingRight(), view.getPaddingBottom());
                    }

                    if(!event.hasSite()) {
                        titleText = activityName;
                    } else {
                        titleText = String.format(activityFormatTitle, event.site.getSiteID(), event.site.getName());
                    }
                    TextView agendaEventSubTitle = ViewUtils.getTextView(view, R.id.subTitle);
                    LinearLayout icons = ViewUtils.getLinearLayout(view, R.id.icons);

                    if (isEventShort()) {
                        ViewUtils.setVisible(icons, false);
                    } else {
                        ImageView ivPartial = ViewUtils.getImageView(icons, R.id.iconPartial);
                        // The partial icon shows only for events with a report that is not closed
                        // but partly completed.
                        ViewUtils.setVisible(ivPartial, event.hasReportNotClosedAndCompletedPartially());
                    }

                    // The subtitle shows only for events with a site that are longer than 30
                    // minutes; without a site the activity is already the title.
                    boolean showSubTitle = event.hasSite() && !hasMinimumPeriod();
                    ViewUtils.setVisible(agendaEventSubTitle, showSubTitle);
                    if (showSubTitle) {
                        agendaEventSubTitle.setText(activityName);
                    }
                    updateWheel(progressWheel, false);
                }
                // add new icon for new events
                View newLabel = view.findViewById(R.id.newLabel);
                // For new events the label is shown and the progress wheel hidden, overriding what
                // updateWheel set.
                if (event.isNew()) {
                    ViewUtils.setVisible(newLabel, true);
                    progressWheel.setVisibility(View.INVISIBLE);
                }

                agendaEventTitle.setText(titleText);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        log.toInfo(String.format("Agenda item clicked for event id: %d", event.getID()));
                        SchedulerFragment.this.onEventClick(event);
                        // save position for Agenda view
                        currentShownData.verticalScrollPosition =
                                agendaView.getVerticalScrollPosition();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The event is looked up again before the info screen opens. If it is no
                        // longer found, the exception is logged and the long click is reported as
                        // unhandled.
                        try {
                            eventProvider.getEventBy(event.id);
                            showEventInfoDialog(event);
                            return true;
                        } catch (NoSuchElementException e) {
                            log.toError(e);
                            return false;
                        }
                    }
                });
            }

            return view;
        }

        /**
         * The wheel shows only with the REPORT_PROGRESS feature and for items longer than 30
         * minutes. The main ring is the mandatory percentage, the second ring the completed
         * mandatory percentage. Sent or closed events show a completed icon, others their percent
         * as text, e.g. "40%". The calls here pass false for showOnlyCompleted, so the wheel is
         * never hidden for being incomplete.
         */
        void updateWheel(ProgressWheel progressWheel, boolean showOnlyCompleted) {
            if (userProvider.isFeatureAllowed(Feature.REPORT_PROGRESS) && !hasMinimumPeriod()) {
                TemplateDescriber describer = event.getDescriber();
                progressWheel.setMainProgress(describer.mandatoryPercentage());
                progressWheel.setAdditionalProgress(describer.mandatoryCompletedPercentage());

                if (describer.percentCompleted() < 100 && showOnlyCompleted) {
                    ViewUtils.setVisible(progressWheel, false);
                } else {
                    ViewUtils.setVisible(progressWheel, true);
                    boolean isSent = event.getState() == Event.State.REPORT_SENDING
                            || event.getState() == Event.State.REPORT_SENT;
                    if (isSent || event.isSent() || event.isClosed()) {
                        Drawable dr = getResources().getDrawable(R.drawable.ic_completed);
                        progressWheel.setDrawable(dr);
                    } else {
                        progressWheel.setText(describer.percentCompleted() + "%");
                    }
                }
            } else {
                ViewUtils.setVisible(progressWheel, false);
            }
        }
    }

    /**
     * Agenda item for a CustomEvent. Like AgendaEvent, it builds its view once and caches it.
     */
    class AgendaCustomEvent extends AgendaEventBase {
        View view;
        CustomEvent event;

        AgendaCustomEvent(CustomEvent event) {
            super(event);
            this.event = event;
        }

        @Override
        public View getView() {
            if (view == null) {
                boolean isEventFullDay = isEventFullDay(event);
                String customEventFormatTitle = "%s - %s";
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                int viewLayoutResID = isEventFullDay ? R.layout.agenda_event_full : R.layout.agenda_event_custom;
                view = layoutInflater.inflate(viewLayoutResID, null);
                TextView agendaEventTitle = ViewUtils.getTextView(view, R.id.title);
                ProgressWheel progressWheel = ViewUtils.getProgressWheel(view, R.id.progressWheel);
                int progress;
                // Closed custom events show a full wheel with the completed icon, while open ones
                // hide the wheel entirely.
                if (event.isClosed()) {
                    progress = 100;
                    progressWheel.setMainProgress(progress);
                    Drawable dr = getResources().getDrawable(R.drawable.ic_completed);
                    progressWheel.setDrawable(dr);
                    ViewUtils.setVisible(progressWheel, true);
                } else {
                    ViewUtils.setVisible(progressWheel, false);
                }
                String server = multiServerProvider.getDefaultHost();
                CustomObject co = coProvider.getCustomBy(event.coId, server);
                String name;
                View newLabel = view.findViewById(R.id.newLabel);
                // The new label is driven by CONotificationsHelper for the item's object ID, not
                // by a flag on the custom event.
                boolean isNew = CONotificationsHelper.isNotifiedAboutCO(notificationManager, co.getId());
                if (isNew) {
                    ViewUtils.setVisible(newLabel, true);
                }
                if (isEventFullDay) {
                    if (!event.hasSite()) {
                        name = co.getName();
                    } else {
                        name = String.format(customEventFormatTitle, event.site.getSiteID(), co.getName());
                    }
                } else {
                    TextView agendaEventSubTitle = ViewUtils.getTextView(view, R.id.subTitle);

                    // Timed items are titled by site, or by the localized "no site" string, with
                    // the object name as subtitle unless the item is 30 minutes or shorter.
                    if (!event.hasSite()) {
                        name = l10n.getStringFor(R.string.no_site);
                    } else {
                        name = String.format(customEventFormatTitle, event.site.getSiteID(), event.site.getName());
                    }

                    if (hasMinimumPeriod()) {
                        int topPaddingInDp = getResources().getDimensionPixelOffset(R.dimen.dp2);
                        view.setPadding(view.getPaddingLeft(), topPaddingInDp, view.getPaddingRight(), view.getPaddingBottom());
                        ViewUtils.setVisible(agendaEventSubTitle, false);
                    } else {
                        agendaEventSubTitle.setText(co.getName());
                    }
                }
                agendaEventTitle.setText(name);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCustomEventClick(event);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        log.toInfo(String.format("Agenda item long click for custom event id: %d", event.id));
                        showEventInfoDialog(event);
                        return true;
                    }
                });
            }
            return view;
        }
    }

    /**
     * Long-pressing an empty agenda slot opens event creation with a start time on the shown day
     * at the pressed hour and minute. For example, a press at 9 and 30 while 14 Mar is shown gives
     * 14 Mar 09:30.
     */
    class AgendaEmptyLongClickListener implements AgendaView.EmptyEventLongClickListener {
        @Override
        public void onEmptyEventLongClick(int hour, int minute) {
            String itemClicked = "Empty scheduler item clicked: `%s` hours, `%d` minutes";
            log.toInfo(String.format(itemClicked, hour, minute));
            // set as argument time for a future event
            Bundle args = new Bundle(1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentShownData.date);
            // Only hour and minute are replaced, so seconds and milliseconds of the shown date
            // carry over into the start time.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            args.putLong("start_time", calendar.getTimeInMillis());
            NavigationPage page = new NavigationPage.Builder().setArguments(args)
                    .buildForClass(EventCreateFragment.class);
            navigationManager.navigateTo(page);
        }
    }

    private static class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //do nothing
        }
    }

    /**
     * Syncs one day from the server under a progress dialog, then reloads that day from the DB.
     */
    class SyncSchedulerProcess extends ProgressTaskDialog {
        private Date date;

        public SyncSchedulerProcess(Date date) {
            super(l10n.getStringFor(R.string.scheduler_sync_message));
            this.date = date;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Equality is by exact millisecond value, so only a date equal to todayDate, such as
            // the one the Today button passes, takes the today path; any other value syncs that
            // day by date.
            if (date.equals(todayDate)) {
                eventProvider.syncStateFromServer();
            } else {
                eventProvider.syncSchedulerFrom(date);
            }
            log.toDebug("Scheduler has been updated");
        }

        @Override
        public void onCompleted() {
            // The fragment may have been detached while the sync ran. In that case the results are
            // dropped, since there is no view to update.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            List<Event> events = eventProvider.getEventsBy(date);
            List<CustomEvent> customEvents = eventProvider.getCustomEventsBy(date);
            // A past or future day that is still empty after the sync only produces a warning. The
            // cache and label stay as they were before the sync, while an empty today still counts
            // as a successful sync.
            if (events.isEmpty() && customEvents.isEmpty() && !date.equals(todayDate)) {
                toastProvider.showWarning(l10n.getStringFor(R.string.no_events_for_day));
                return;
            }
            onGetNewEvents(events, customEvents);
            toastProvider.showInfo(l10n.getStringFor(R.string.sync_completed_successfully));
            updateDateControls(date);
        }

        @Override
        public void onInterrupted(StatusException exception) {
            String errorMsg;
            // The unknown local error gets a localized "sync failed" message, and every other
            // status shows the exception's own message.
            if (exception.getStatus() == ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR) {
                errorMsg = l10n.getStringFor(R.string.error_sync_failed);
            } else {
                errorMsg = exception.getMessage();
            }
            toastProvider.showError(errorMsg);
        }
    }

    /**
     * Fills in the completion data for each event that lacks it, saves the event, and posts a bus
     * event after each one so the view redraws while the task runs. It works on a copy of the list
     * given at construction.
     */
    class CalculatePercentCompletedTask extends Thread {

        List<Event> events;

        public CalculatePercentCompletedTask(List<Event> events) {
            this.events = new ArrayList<>(events);
        }

        public void run() {
            for (Event event : events) {
                // The interrupt flag is checked once per event, so stopIfRunning takes effect
                // between events, not within a build.
                if (isInterrupted()) {
                    break;
                }
                // Events whose describer already has data are skipped, so each event is computed
                // at most once until its describer is emptied again.
                if (!event.getDescriber().isEmpty()) {
                    continue;
                }
                try {
                    Template template = compilationProvider.build(event.getCompilationHead());
                    // A template that could not be built is logged and skipped, leaving that
                    // event's describer empty so a later run tries again.
                    if (template == null || template.getContent() == null) {
                        log.toError(String.format("Error occurred while calculate percentage, build template by compilation head %d", event.getCompilationHead().getId()));
                        continue;
                    }
                    // get local and server sent dynamic params
                    TemplateHelper helper = new TemplateHelper(template);
                    // Server parameters are applied before local ones, each pass with its own
                    // flag, so the order decides how the template is filled before the describer
                    // is updated from it.
                    helper.clear();
                    helper.applyDynamicParameters(event.getDynamicParametersFromServer(), true);
                    helper.applyDynamicParameters(event.getDynamicParametersFromLocal(), false);

                    // set describer that indicates what is ready and which needs to recalculate
                    event.updateDescriber(template);
                    // save to DB
                    eventProvider.saveEventToDB(event);
                } catch (StatusException e) {
                    log.toError(e);
                    continue;
                }

                // A post only happens while the fragment is added. onEvent checks isAdded again,
                // since the state can change before the post is handled.
                if (isAdded()) {
                    eventBus.post(SchedulerEvent.VIEWING_EVENTS_CHANGED_EVENT);
                }
            }
        }

        /**
         * Interrupts only when the thread's state is RUNNABLE. A thread in any other state,
         * including one not yet started or already finished, is left alone.
         */
        public void stopIfRunning() {
            if (this.getState() == State.RUNNABLE) {
                this.interrupt();
            }
        }
    }

    @Override
    public Class getSubscriberClass() {
        return SchedulerFragment.class;
    }

    /**
     * Handles the two scheduler bus events, and nothing is done while the fragment is detached.
     * Today's updates replace the display only when today is shown and visible; when today is
     * shown but hidden, only the cache is updated, so the next onViewCreated redraws it from
     * there.
     */
    @Override
    public void onEvent(LanberixEvent event) {
        if (!isAdded()) {
            return;
        }
        SchedulerEvent schedulerEvent = (SchedulerEvent) event;
        switch (schedulerEvent.type) {
            case TODAY_EVENTS_UPDATED:
                log.toDebug("New events broadcast received");
                List<Event> events = eventProvider.getEventsToday();
                List<CustomEvent> customEvents = eventProvider.getCustomEventsBy(todayDate);
                // When another day is shown, neither the display nor the cache changes, so the
                // shown day keeps its own lists.
                boolean isThisDay = DateUtils.isDayAndYearSame(currentShownData.date, todayDate);
                if (isVisible() && isThisDay) {
                    log.toDebug("Fragment is visible, update list");
                    onGetNewEvents(events, customEvents);
                } else if (isThisDay) {
                    log.toDebug("Fragment is not visible, update local data");
                    currentShownData.setEvents(events);
                    currentShownData.setCustomEvents(customEvents);
                }
                break;
            case VIEWING_EVENTS_CHANGED:
                // Posted by CalculatePercentCompletedTask after each event it completes, this
                // redraws the current view with the updated progress data.
                notifyDataSetChanged();
                break;
        }
    }

}
