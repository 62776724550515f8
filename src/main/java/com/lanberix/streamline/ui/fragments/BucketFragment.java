/*
 * Shows the user's bucket as a list with two tabs, events and custom events (the tickets tab), and
 * lets the user take an item. Syncing runs in a SyncBucket progress task: it asks the event
 * provider to sync, optionally filtered by a month or site picked in menu dialogs, then refills
 * both adapters. The shared mode field decides which adapter the list shows and which item the
 * click and assign handlers use. Tapping an item opens a DoItNowDialog; its save button starts
 * AssignProcess, which removes the item and navigates to the scheduler scrolled to the item's
 * start time.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.BucketCustomEventAdapter;
import com.lanberix.streamline.ui.adapter.BucketEventAdapter;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.DoItNowDialog;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BucketFragment extends AboveFragment {

    /**
     * Minimum gap between syncs through syncBucketIfNeeded: 30 seconds, which is 30000 ms.
     */
    protected static final long SYNC_PERIOD = TimeUnit.SECONDS.toMillis(30);
    @Dependency(type = EventProviderImpl.class) EventProvider eventProvider;
    private @Dependency(type = MultiServerProviderImpl.class) MultiServerProvider serverProvider;
    @Dependency NavigationManager navigationManager;
    private @Dependency(type = StreamlineResourceProviderImpl.class)
    StreamlineResourceProvider resourceProvider;

    /**
     * Time of the last sync that returned data. It starts at 0, so the first syncBucketIfNeeded
     * always syncs.
     */
    protected long lastSynced;

    protected ListView listView;
    protected BucketEventAdapter eventAdapter;
    protected BucketCustomEventAdapter customEventAdapter;

    /**
     * Selected tab. getCurrentAdapter, the click listeners and AssignProcess read it, and only
     * TabClickListener changes it.
     */
    protected Mode mode = Mode.EVENTS;

    protected Tabs tabs = new Tabs();

    public BucketFragment() {
        super(BucketFragment.class);

        // Fills the @Dependency fields after super has fetched the base providers, so both sets
        // are ready before any lifecycle callback runs.
        DependencyInjector.injectDependency(this);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.my_bucket);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.bucket;
    }

    /**
     * Unknown item ids are ignored. The sync item goes through the 30-second gate, so a tap within
     * 30 s of a successful sync only shows a toast.
     */
    @Override
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_bucket_filter_month:
                onMenuFilterMonthClick();
                break;
            case R.id.menu_bucket_filter_site:
                onMenuFilterSiteClick();
                break;
            case R.id.menu_bucket_sync:
                syncBucketIfNeeded();
                break;
        }
    }

    protected void onMenuFilterMonthClick() {
        SimpleDialogFragment dialog = DialogFragmentBuilderFactory
                .create(SimpleDialogFragment.DialogType.MONTH)
                .setTitle(l10n.getStringFor(R.string.select_month))
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        // The MONTH dialog delivers its value as a Date. Each filtered sync is its
                        // own task, so the filter does not carry over to later syncs.
                        Date date = (Date)newValue;
                        new SyncBucket(date).execute();
                    }
                })
                .build();
        this.dialogProvider.show(dialog, "bucket filter date");
    }

    protected void onMenuFilterSiteClick() {
        SimpleDialogFragment dialog = DialogFragmentBuilderFactory
                .createAutocomplete(serverProvider.getDefaultHost(), Site.class)
                .allowValuesOnlyFromAutoComplete()
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setTitle(l10n.getStringFor(R.string.dialog_title_enter_site))
                .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        // Only autocomplete values are accepted, so the value arrives as a Site
                        // looked up on the default host.
                        Site site = (Site) newValue;
                        new SyncBucket(site).execute();
                    }
                })
                .build();
        this.dialogProvider.show(dialog, "bucket filter site");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bucket_fragment, container, false);
        initViews(view);
        return view;
    }

    protected void initViews(final View view) {
        // Binds the list and tab views that TabClickListener recolors and swaps; this must happen
        // before onViewCreated sets the adapter.
        listView = ViewUtils.getListView(view, R.id.listView);
        listView.setOnItemClickListener(new ItemClickListener());

        View tabEvents = ViewUtils.getSimpleView(view, R.id.tabEvents);
        View tabTickets = ViewUtils.getSimpleView(view, R.id.tabTickets);

        tabEvents.setOnClickListener(new TabClickListener(Mode.EVENTS));
        tabTickets.setOnClickListener(new TabClickListener(Mode.TICKETS));

        // The events title is looked up inside the tab view, while both indicators and the tickets
        // title are looked up in the whole layout.
        tabs.eventsTitle = ViewUtils.getTextView(tabEvents, R.id.tabEventsTitle);
        tabs.eventsIndicator = ViewUtils.getSimpleView(view, R.id.tabEventsIndicator);

        tabs.ticketsTitle = ViewUtils.getTextView(view, R.id.tabTicketsTitle);
        tabs.ticketsIndicator = ViewUtils.getSimpleView(view, R.id.tabTicketsIndicator);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adapters are created once the activity is available and before the first sync.
        // SyncBucket later writes into these same instances.
        eventAdapter = new BucketEventAdapter(getActivity());
        customEventAdapter = new BucketCustomEventAdapter(getActivity());

        // On a fresh fragment mode is EVENTS, so the events adapter is shown first.
        listView.setAdapter(getCurrentAdapter());

        syncBucketIfNeeded();
    }

    public void syncBucketIfNeeded() {
        // Example: after a sync at t=100000 ms, a call at 120000 gives a gap of 20000, which is
        // not over 30000, so only the toast shows; a call at 131000 gives 31000 and syncs.
        if ((System.currentTimeMillis() - lastSynced) > SYNC_PERIOD) {
            sync();
        } else {
            toastProvider.showInfo(l10n.getStringFor(R.string.events_list_up_to_date));
        }
    }

    /**
     * Any mode not matched falls back to the events adapter.
     */
    protected ArrayAdapter getCurrentAdapter() {
        switch (mode) {
            case TICKETS:
                return customEventAdapter;
            case EVENTS:
            default:
                return eventAdapter;
        }
    }

    public void sync() {
        new SyncBucket().execute();
    }

    /**
     * Loads both buckets in the background and refills both adapters on completion, whichever tab
     * is showing.
     */
    protected class SyncBucket extends ProgressTaskDialog {

        Site filterSite;
        Date filterDate;

        List<Event> events;
        List<CustomEvent> customEvents;

        public SyncBucket() {
            this(null, null);
        }

        public SyncBucket(Site filter) {
            this(null, filter);
        }

        public SyncBucket(Date filter) {
            this(filter, null);
        }

        /**
         * The single-argument constructors set at most one filter, and the no-argument one leaves
         * both null for an unfiltered sync.
         */
        public SyncBucket(Date filterDate, Site filterSite) {
            super(l10n.getStringFor(R.string.progress_getting_events));
            this.filterDate = filterDate;
            this.filterSite = filterSite;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // If both filters were set, the date wins and the site is ignored.
            if (filterSite == null && filterDate == null) {
                eventProvider.syncBucket();
            } else if (filterDate != null) {
                eventProvider.syncBucket(filterDate);
            } else if (filterSite != null) {
                eventProvider.syncBucket(filterSite);
            }

            // Both lists are read after every sync variant, so both tabs are refreshed even after
            // a filtered sync.
            events = eventProvider.getEventsBucket();
            customEvents = eventProvider.getCustomEventsBucket();
        }

        @Override
        public void onCompleted() {
            // lastSynced advances only when at least one list came back, so a result with both
            // null lets the next call sync at once. Filtered syncs also restart the 30-second
            // window.
            if (events != null || customEvents != null) {
                updateEventList(events, customEvents);
                lastSynced = System.currentTimeMillis();
            }
        }

        /**
         * Each non-null list fully replaces its adapter's contents, while a null list leaves that
         * adapter unchanged.
         */
        void updateEventList(List<Event> events, List<CustomEvent> customEvents) {
            if (events != null) {
                eventAdapter.clear();
                for (Event e : events) {
                    eventAdapter.add(e);
                }
                eventAdapter.notifyDataSetChanged();
            }

            if (customEvents != null) {
                customEventAdapter.clear();
                for (CustomEvent customEvent : customEvents) {
                    customEventAdapter.add(customEvent);
                }
                customEventAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Switches the visible list and recolors both tab titles and indicators.
     */
    final class TabClickListener implements View.OnClickListener {

        /**
         * Colors are resolved when initViews builds the listener, while the fragment is attached.
         */
        final int colorActive = getResources().getColor(R.color.blue);
        final int colorInactive = getResources().getColor(R.color.disabled);

        private Mode newMode;

        TabClickListener(Mode newMode) {
            this.newMode = newMode;
        }

        @Override
        public void onClick(View v) {
            // Clicking the tab that is already selected does nothing.
            if (mode == newMode) {
                return;
            }
            mode = newMode;

            int colorTabEvents = 0;
            int colorTabTickets = 0;

            switch (mode) {
                case TICKETS:
                    colorTabEvents = colorInactive;
                    colorTabTickets = colorActive;
                    break;
                case EVENTS:
                default:
                    colorTabEvents = colorActive;
                    colorTabTickets = colorInactive;
                    break;
            }

            tabs.eventsTitle.setTextColor(colorTabEvents);
            tabs.eventsIndicator.setBackgroundColor(colorTabEvents);

            tabs.ticketsTitle.setTextColor(colorTabTickets);
            tabs.ticketsIndicator.setBackgroundColor(colorTabTickets);

            // getCurrentAdapter re-reads the new mode, so the list now shows the chosen tab's
            // data.
            listView.setAdapter(getCurrentAdapter());
        }
    }

    /**
     * Assigns one event or custom event to the user, removes it from its list and opens the
     * scheduler at its start time.
     */
    final class AssignProcess extends ProgressTaskDialog {

        private Event event;
        private CustomEvent customEvent;

        public AssignProcess(Event event) {
            super(l10n.getStringFor(R.string.progress_assigning_to_me));
            this.event = event;
        }

        public AssignProcess(CustomEvent customEvent) {
            super(l10n.getStringFor(R.string.progress_assigning_to_me));
            this.customEvent = customEvent;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // The branch follows mode at run time, not at construction, so the stored item must
            // belong to the tab that is active now. Only one of the two fields is ever set.
            switch (mode) {
                case TICKETS:
                    eventProvider.doItNow(customEvent);
                    break;
                case EVENTS:
                    eventProvider.doItNow(event);
                    break;
            }
        }

        @Override
        public void onCompleted() {
            switch (mode) {
                case TICKETS:
                    customEventAdapter.remove(customEvent);
                    customEventAdapter.notifyDataSetChanged();
                    break;
                case EVENTS:
                    eventAdapter.remove(event);
                    eventAdapter.notifyDataSetChanged();
                    break;
            }

            // Arguments for SchedulerFragment: a data-updated flag and the time to scroll to, in
            // epoch milliseconds.
            Bundle args = new Bundle(2);
            args.putBoolean("extra_data_set_updated", true);
            // This stays 0 if neither item is set. Since each constructor sets one field, exactly
            // one branch below applies.
            long datetime = 0;

            if (event != null) {
                datetime = event.getStartTime().getTime();
            }
            if (customEvent != null) {
                datetime = customEvent.getStartTime().getTime();
            }
            args.putLong("extra_scroll_to_datetime", datetime);

            // Navigation follows the local removal without a fresh sync.
            NavigationPage page = new NavigationPage.Builder().setArguments(args)
                    .buildForClass(SchedulerFragment.class);
            navigationManager.navigateTo(page);
        }

        @Override
        public void onInterrupted(StatusException e) {
            // On failure the error is logged and its message shown; the item stays in the list and
            // no navigation happens.
            log.toError(e);
            toastProvider.showError(e.getMessage());
        }
    }

    final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BaseDialogFragment dialog = null;
            // position indexes the adapter on screen, which matches mode because TabClickListener
            // changes both together.
            switch (mode) {
                case EVENTS:
                    final Event event = eventAdapter.getItem(position);
                    DoItNowDialog.ButtonClickListener listener = new DoItNowButtonClickListener(event);
                    dialog = new DoItNowDialog(event, listener);
                    break;
                case TICKETS:
                    final CustomEvent customEvent = customEventAdapter.getItem(position);
                    // listener was declared in the EVENTS case; all cases of a switch share one
                    // scope, so it is reused here.
                    listener = new DoItNowButtonClickListener(customEvent);
                    dialog = new DoItNowDialog(customEvent, listener);
                    break;
            }

            // The dialog's simple class name, such as DoItNowDialog, is used as the show tag.
            dialogProvider.show(dialog, dialog.getClass().getSimpleName());
        }
    }

    /**
     * Carries the tapped item from the dialog to AssignProcess. The one-argument constructors
     * leave exactly one of the two fields non-null.
     */
    final class DoItNowButtonClickListener implements DoItNowDialog.ButtonClickListener {

        Event event;
        CustomEvent customEvent;

        DoItNowButtonClickListener(Event event) {
            this(event, null);
        }

        DoItNowButtonClickListener(CustomEvent customEvent) {
            this(null, customEvent);
        }

        DoItNowButtonClickListener(Event event, CustomEvent customEvent) {
            this.event = event;
            this.customEvent = customEvent;
        }

        @Override
        public void onSaveClick() {
            // The event is checked first, and if neither field is set the click does nothing.
            if (event != null) {
                new AssignProcess(event).execute();
            } else if (customEvent != null) {
                new AssignProcess(customEvent).execute();
            }
        }
    }

    /**
     * Holder for the tab views set in initViews and recolored on tab clicks.
     */
    static final class Tabs {
        TextView eventsTitle;
        View eventsIndicator;

        TextView ticketsTitle;
        View ticketsIndicator;
    }

    /**
     * EVENTS shows the event adapter and TICKETS the custom event adapter.
     */
    protected enum Mode {
        EVENTS,
        TICKETS,
    }
}
