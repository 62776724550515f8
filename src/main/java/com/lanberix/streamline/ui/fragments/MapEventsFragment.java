/*
 * Shows events as pins on a map, one pin per site. onViewCreated reads an event id and a "near
 * events" flag from the arguments, falling back to the keys written by saveState, then
 * EventsGetter loads that event and/or nearby events in the background and drops those without a
 * site. showEventsOnMap groups them by site id and builds a pin whose bubble lists each event.
 * Tapping an event row opens DoItNowDialog, and saving runs DoItNowTask, which on success
 * navigates back.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.comap.ClusterMaker;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.LocationPoint;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.ui.dialog.DoItNowDialog;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.map.BubbleWindow;
import com.lanberix.streamline.ui.fragments.map.MapFragment;
import com.lanberix.streamline.ui.fragments.map.Pin;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

/** This is a class for showing events on map */
public class MapEventsFragment extends MapFragment {
    /**
     * Sentinel meaning no single event was requested, so EventsGetter skips getEventBy.
     */
    private static final int EMPTY_EVENT_ID = -1;
    private static final String KEY_OVERLAY_EVENTS = "events_overlay";
    public static final String KEY_NEAR = "show_near_events";

    @Dependency(type = EventProviderImpl.class)
    protected EventProvider eventProvider;
    protected int eventID;
    protected boolean showNearEvents;
    @Dependency
    NavigationManager navigationManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            // The plain "id" argument wins; the saved-state key is read only when "id" is missing
            // or equal to -1.
            eventID = extras.getInt("id", EMPTY_EVENT_ID);

            if (eventID == EMPTY_EVENT_ID) {
                eventID = extras.getInt(makeSavedStateKey("id"), EMPTY_EVENT_ID);
            }

            showNearEvents = extras.getBoolean(KEY_NEAR, false);
            // The saved flag can only turn near events on: argument false with saved true gives
            // true, while argument true stays true whatever was saved.
            boolean keepState = extras.getBoolean(makeSavedStateKey(KEY_NEAR));

            if (keepState) {
                showNearEvents = keepState;
            }
        }

        new EventsGetter(l10n.getStringFor(R.string.progress_getting_events)).execute();
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt(makeSavedStateKey("id"), eventID);
        outState.putBoolean(makeSavedStateKey(KEY_NEAR), showNearEvents);

        super.saveState(outState);
    }

    /**
     * Shows events on map. If several events has one Site, then shows them in one bubble.
     *
     * @param events events to show on map
     */
    protected void showEventsOnMap(List<Event> events) {
        // Keyed by site id; events with no site or a site id of -1 are skipped and get no pin.
        SparseArrayCompat<ArrayList<Event>> sortedEvents = new SparseArrayCompat<>();

        // first of all group them by site
        for (Event event : events) {
            if (event.site == null || event.site.getId() == -1) {
                continue;
            }

            int siteId = event.site.getId();
            ArrayList<Event> siteEvents = sortedEvents.get(siteId);

            if (siteEvents == null) {
                siteEvents = new ArrayList<>();
                sortedEvents.put(siteId, siteEvents);
            }

            siteEvents.add(event);
        }

        // now trim them to size for saving memory
        for (int i = 0; i < sortedEvents.size(); i++) {
            sortedEvents.get(sortedEvents.keyAt(i)).trimToSize();
        }

        List<Pin> eventPins = new ArrayList<>();

        // Start inflating pins
        for (int i = 0; i < sortedEvents.size(); i++) {
            List<Event> siteEvents = sortedEvents.get(sortedEvents.keyAt(i));
            View bubbleView = makeEventBubbleView(siteEvents);
            // All events in a group share a site id, so the first event's site supplies the
            // location and the title.
            Site site = siteEvents.get(0).site;
            LocationPoint location = site.getLocationPoint();
            GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());

            // The icon and the count text depend on group size: three events at one site give the
            // several-jobs icon labelled "3", while a single event gets the one-job icon and no
            // text.
            int iconPinId = siteEvents.size() > 1 ? R.drawable.ic_map_pin_several_jobs : R.drawable
                    .ic_map_pin_one_job;
            Pin pin = new Pin(getActivity(), mapView, iconPinId, point);
            pin.setBubbleView(bubbleView, new BubbleWindow.ButtonClickListener() {
                @Override
                public void onDrawRoadClickTo(GeoPoint point) {
                    drawRoad(point);
                }
            });

            if (siteEvents.size() > 1) {
                pin.setText(String.valueOf(siteEvents.size()));
            }

            pin.setTitle(String.format("%s - %s", site.getSiteID(), site.getName()));
            eventPins.add(pin);
        }

        int color = getResources().getColor(R.color.blue);

        // Pins go into the overlay named by KEY_OVERLAY_EVENTS, in blue, with cluster taps handled
        // below; the map then zooms to show them together with the user's position.
        removeOldAndShowPinsOnMap(KEY_OVERLAY_EVENTS, eventPins, color, new ClusterClickListener());
        zoomToMyPositionWithPins(eventPins);
    }

    /**
     * Class to handle user tapping on cluster
     */
    final class ClusterClickListener implements ClusterMaker.ClusterClickListener {

        /**
         * Wraps each clustered marker's position in an icon-less Pin only so that zoomToPins can
         * frame them.
         */
        @Override
        public void onClusterClick(List<Marker> markers) {
            List<Pin> pins = new ArrayList<>(markers.size());
            for (Marker marker : markers) {
                pins.add(new Pin(getActivity(), mapView, null, marker.getPosition()));
            }
            zoomToPins(pins);
        }
    }

    /**
     * This method will make the bubble with info about event
     *
     * @param events list of events to put info about in one bubble
     * @return {@code View} or bubble view with info
     */
    protected View makeEventBubbleView(List<Event> events) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Month without zero padding, two-digit day, four-digit year and 24-hour time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy HH:mm");
        TableLayout bubbleLayout = (TableLayout) inflater.inflate(R.layout.map_events_bubble_content, null);
        for (int i = 0; i < events.size(); i++) {
            final Event event = events.get(i);
            // One row per event, each of which opens the do-it-now dialog for its own event when
            // tapped.
            View eventItemView = inflater.inflate(R.layout.map_bubble_event_item, null);

            ViewUtils.getTextView(eventItemView, R.id.title).setText(event.activity.getName());
            ViewUtils.getTextView(eventItemView, R.id.date).setText(dateFormat.format(event.getStartTime()));
            eventItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDoItNowDialog(event);
                }
            });

            // switch last item background to transparent
            if (i == events.size() - 1) {
                eventItemView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            bubbleLayout.addView(eventItemView);
        }

        return bubbleLayout;
    }

    void showDoItNowDialog(final Event event) {
        DoItNowDialog dialogFragment = new DoItNowDialog(event, new DoItNowDialog.ButtonClickListener() {

            @Override
            public void onSaveClick() {
                new DoItNowTask(event).execute();
            }
        });
        dialogProvider.show(dialogFragment, "assign event to me dialog");
    }

    final class DoItNowTask extends ProgressTaskDialog {

        private Event event;

        public DoItNowTask(Event event) {
            super(l10n.getStringFor(R.string.progress_getting_event));
            this.event = event;
        }

        @Override
        protected void doInBackground() throws StatusException {
            eventProvider.doItNow(event);
        }

        @Override
        public void onCompleted() {
            // The flag tells the previous screen that its data changed after the event was taken.
            Bundle extras = new Bundle(1);
            extras.putBoolean("extra_data_set_updated", true);
            navigationManager.navigateBack(extras);
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }

    /**
     * This class is a {@code ProgressTaskDialog} and it downloads event(s) in background
     */
    protected class EventsGetter extends ProgressTaskDialog {
        List<Event> events;

        public EventsGetter(String message) {
            super(message);
        }

        @Override
        protected void doInBackground() throws StatusException {
            // The single event and the nearby events are loaded independently; when neither is
            // requested the list stays empty and showEventsOnMap is still called with it.
            events = new ArrayList<>(1);

            if (eventID != EMPTY_EVENT_ID) {
                events.add(eventProvider.getEventBy(eventID));
            }

            if (showNearEvents) {
                events.addAll(eventProvider.syncNear());
            }

            removeBrokenEvents(events);
        }

        /**
         * The index advances only when nothing was removed, because removing shifts the next
         * element into position i.
         */
        private void removeBrokenEvents(List<Event> events) {
            for (int i = 0; i < events.size(); ) {
                Event event = events.get(i);
                if (event.site == null) {
                    events.remove(i);
                } else {
                    i++;
                }
            }
        }

        @Override
        public void onCompleted() {
            // Guards against events never having been assigned in doInBackground.
            if (events != null) {
                showEventsOnMap(events);
            }
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }
}
