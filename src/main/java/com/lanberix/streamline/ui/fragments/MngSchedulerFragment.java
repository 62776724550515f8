/*
 * Shows a manager's team schedule for one day in an expandable list, loading it in the background
 * either for the device's current real date or for a date picked in a dialog. onCreateView wires
 * the list, the date spinner and the today button. onViewCreated then either reattaches an adapter
 * kept from an earlier load or starts sync(). Every load, whether from sync() or a picked date,
 * goes through EventsGetter, whose onCompleted replaces the adapter, rewrites the spinner's single
 * text entry and shows the today button only when the loaded date is not today. The action bar can
 * open the create screen, gated by a feature check, or reload.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MngEventProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.EventTemplate;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.MngSchedulerEventAdapter;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MngSchedulerFragment extends AboveFragment {

    @Dependency(type = DeviceManagerImpl.class)
    DeviceManager deviceManager;
    @Dependency(type = EventProviderImpl.class)
    MngEventProvider eventProvider;

    @Dependency
    NavigationManager navigationManager;

    ExpandableListView listView;
    MngSchedulerEventAdapter adapter;
    protected Spinner spinnerDate;
    protected ImageView buttonToday;
    /**
     * Shared by the initial spinner text in onCreateView and by onCompleted, so the date label
     * always uses the same pattern.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    public MngSchedulerFragment() {
        super(MngSchedulerFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.mng_scheduler);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.mng_scheduler;
    }

    @Override
    public boolean isMenuItemAvailable(MenuItem item) {
        // Only the create item is gated by the user's feature permission; any other item,
        // including sync, stays available.
        switch (item.getItemId()) {
            case R.id.menu_mng_item_create:
                return userProvider.isFeatureAllowed(Feature.MNG_SCHEDULER_CREATE);
        }
        return true;
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mng_item_create:
                log.toInfo("Create btn clicked");
                NavigationPage pageCreate = new NavigationPage.
                        Builder().
                        buildForClass(MngSchedulerCreateEditFragment.class);
                navigationManager.navigateTo(pageCreate);
                break;
            case R.id.menu_mng_item_sync:
                log.toInfo("Sync btn clicked");
                sync();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mng_scheduler, container, false);
        listView = ViewUtils.getExpandableListView(view, R.id.listView);
        // Tapping an event opens the same create/edit screen as the create menu item, but passes
        // the template ID under "event_id" so that screen can tell editing from creating.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Reads the adapter from the list rather than the field, so it always uses the
                // adapter that onCompleted most recently installed.
                MngSchedulerEventAdapter adapter = (MngSchedulerEventAdapter) listView.getExpandableListAdapter();
                EventTemplate template = adapter.getChild(groupPosition, childPosition);
                // open edit screen here
                final int argumentsCount = 1;
                Bundle arguments = new Bundle(argumentsCount);
                arguments.putInt("event_id", template.getID());
                NavigationPage page = new NavigationPage.Builder().
                        setArguments(arguments).
                        buildForClass(MngSchedulerCreateEditFragment.class);
                navigationManager.navigateTo(page);
                return true;
            }
        });
        spinnerDate = (Spinner) view.findViewById(R.id.spinnerDate);
        // The spinner never opens its own dropdown, because SpinnerDateTouchListener consumes
        // every touch and shows a date dialog instead.
        spinnerDate.setOnTouchListener(new SpinnerDateTouchListener());
        // Shows the current real date right away, before any load has finished.
        setSpinnerDateText(dateFormat.format(deviceManager.getCurrentRealDate()));
        buttonToday = ViewUtils.getImageView(view, R.id.buttonToday);
        buttonToday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // sync() always loads the current real date, so this button returns to today from
                // any picked date.
                sync();
            }
        });
        return view;
    }


    /**
     * A one-element adapter makes the spinner act as a label for the shown date; each call
     * replaces the adapter rather than changing items in place.
     */
    protected void setSpinnerDateText(String text) {

        String[] data = new String[] {
                text
        };
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item,
                data);
        spinnerDate.setAdapter(arrayAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter field outlives the view, so when the view is rebuilt the events already
        // loaded are shown again without a fetch; only the first view triggers sync().
        if (adapter != null) {
            listView.setAdapter(adapter);
        } else {
            sync();
        }
    }

    protected void sync() {
        new EventsGetter(deviceManager.getCurrentRealDate()).execute();
    }

    class SpinnerDateTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for down, move and every other action keeps the spinner from handling
            // the touch, while the dialog opens only on ACTION_UP.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            log.toInfo("Date spinner clicked");
            SimpleDialogFragment dateDialog = DialogFragmentBuilderFactory.
                    create(SimpleDialogFragment.DialogType.DATE).
                    setCancelable(true).
                    setTitle(l10n.getStringFor(R.string.select_date)).
                    setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {

                        @Override
                        public void onValueChanged(Object oldValue, Object newValue) {
                            Date newDate = (Date) newValue;
                            // The new date is not stored here; the spinner text and today button
                            // change only when this load completes, so a failed load leaves the
                            // previous date shown.
                            new EventsGetter(newDate).execute();
                        }
                    }).
                    makePositiveButton(l10n.getStringFor(R.string.ok)).
                    makeNegativeButton(l10n.getStringFor(R.string.cancel)).build();
            dialogProvider.show(dateDialog, "mng_scheduler_select_date");
            return true;
        }
    }

    /**
     * ProgressTaskDialog runs doInBackground first, then calls onCompleted on success or
     * onInterrupted with the StatusException on failure.
     */
    private class EventsGetter extends ProgressTaskDialog {

        Date date;
        /**
         * Starts as an empty list, so onCompleted sees an empty result rather than null if the
         * background step never assigns it.
         */
        List<EventTemplate> events = Collections.emptyList();

        public EventsGetter(Date date) {
            super(l10n.getStringFor(R.string.progress_getting_events));
            this.date = date;
        }

        @Override
        protected void doInBackground() throws StatusException {
            events = eventProvider.syncTeamSchedulerFor(date);
        }

        @Override
        public void onCompleted() {
            // The today button is hidden when the loaded date falls on the same calendar day as
            // the current real date, since pressing it would reload the same day.
            boolean visible = !isToday(date);
            ViewUtils.setVisible(buttonToday, visible);
            String dateString = dateFormat.format(date);
            setSpinnerDateText(dateString);
            // With no events the list is cleared and a warning is shown for the new date.
            if (events.isEmpty()) {
                // Both branches install a fresh adapter, so an empty result clears the events of
                // the previous date instead of leaving them visible.
                adapter = new MngSchedulerEventAdapter(getActivity(), events);
                listView.setAdapter(adapter);
                toastProvider.showWarning(l10n.getStringFor(R.string.no_events));
            } else {
                adapter = new MngSchedulerEventAdapter(getActivity(), events);
                listView.setAdapter(adapter);
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }

        /**
         * Compares YEAR and DAY_OF_YEAR in the default calendar, so any two times on the same
         * local day match, while day 100 of one year never matches day 100 of the next.
         */
        boolean isToday(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            Date nowDate = deviceManager.getCurrentRealDate();
            calendar.setTime(nowDate);
            int nowYear = calendar.get(Calendar.YEAR);
            int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            return year == nowYear && dayOfYear == nowDayOfYear;
        }
    }
}
