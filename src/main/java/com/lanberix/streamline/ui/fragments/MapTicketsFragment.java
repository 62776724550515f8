/*
 * Fills the map with ticket pins and opens a ticket when it is tapped in a bubble. When the view
 * is created, a background task reads all tickets from the ticket provider and groups them by geo
 * point. It builds one pin per distinct point, and each pin's bubble has a row per ticket at that
 * spot. On completion the pins go under the "tickets" overlay key and the map zooms to include
 * them. Tapping a row starts a second task that makes sure the ticket has a template, writes typed
 * dynamic values into it and navigates to the ticket screen. Both tasks change the shared Ticket
 * objects in place (template, priority and field values).
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.comap.ClusterMaker;
import com.lanberix.streamline.core.controller.TemplateProvider;
import com.lanberix.streamline.core.controller.provider.TemplateProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateBase;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexPriority;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.map.BubbleWindow;
import com.lanberix.streamline.ui.fragments.map.MapFragment;
import com.lanberix.streamline.ui.fragments.map.Pin;
import com.lanberix.streamline.utils.ViewUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class MapTicketsFragment extends MapFragment {

    /**
     * Overlay name passed to removeOldAndShowPinsOnMap so that every pin built here is grouped
     * under one key.
     */
    private static final String KEY_OVERLAY_TICKETS = "tickets";

    @Dependency
    protected TicketProvider ticketProvider;
    @Dependency(type = TemplateProviderImpl.class)
    protected TemplateProvider templateProvider;
    @Dependency
    protected NavigationManager navigationManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The task runs on every view creation, so pins appear only after the background work
        // completes.
        TicketPlaceTask task = new TicketPlaceTask();
        task.execute();
    }

    /** Class draws Tickets on the map. */
    class TicketPlaceTask extends ProgressTaskDialog {

        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        /**
         * Holds one pin per distinct coordinate. It is filled in doInBackground and handed to the
         * map in onCompleted.
         */
        ArrayList<Pin> pins = new ArrayList<Pin>();

        public TicketPlaceTask() {
            super(l10n.getStringFor(R.string.progress_please_wait));
        }

        @Override
        protected void doInBackground() throws StatusException {
            Ticket[] ticketsArray = new Ticket[ticketProvider.size()];
            Ticket[] tickets = ticketProvider.toArray(ticketsArray);

            // put Tickets with same geo coordinates in one ArrayList
            Map<GeoPoint, ArrayList<Ticket>> ticketsByPosition = new HashMap<GeoPoint, ArrayList<Ticket>>();
            // Grouping relies on GeoPoint equality, so tickets at identical coordinates share one
            // list. For example, three tickets at one point and one elsewhere give two entries,
            // holding 3 and 1 tickets.
            for (Ticket ticket : tickets) {
                GeoPoint geoPoint = ticket.getGeoPoint();
                if (ticketsByPosition.get(geoPoint) == null) {
                    ticketsByPosition.put(geoPoint, new ArrayList<Ticket>());
                }
                ticketsByPosition.get(geoPoint).add(ticket);
            }

            // HashMap iteration order is unspecified, so pins are built in no particular order.
            for (ArrayList<Ticket> ticketsWithEqualsCoordinates : ticketsByPosition
                    .values()) {
                ticketsWithEqualsCoordinates.trimToSize();

                View bubbleView = makeTicketBubbleView(ticketsWithEqualsCoordinates);

                // Every list holds at least one ticket, because a list is created only when a
                // ticket is about to be added. The first ticket alone supplies the pin position
                // and title.
                Ticket ticket = ticketsWithEqualsCoordinates.get(0);
                GeoPoint ticketPosition = ticket.getGeoPoint();

                // A group of 3 gets the several-tickets icon and the text "3". A single ticket
                // gets the one-ticket icon and no text.
                int iconId = ticketsWithEqualsCoordinates.size() > 1 ? R.drawable.ic_map_pin_several_tickets
                        : R.drawable.ic_map_pin_one_ticket;

                Pin pin = new Pin(getActivity(), mapView, iconId, ticketPosition);
                pin.setBubbleView(bubbleView, new BubbleWindow.ButtonClickListener() {
                    @Override
                    public void onDrawRoadClickTo(GeoPoint destPoint) {
                        drawRoad(destPoint);
                    }
                });

                if (ticketsWithEqualsCoordinates.size() > 1) {
                    pin.setText(String.valueOf(ticketsWithEqualsCoordinates.size()));
                }
                pin.setTitle(String.format("%s - %s", ticket.siteId, ticket.siteName));

                pins.add(pin);
                points.add(ticketPosition);
            }
        }

        /**
         * A StatusException while loading is swallowed, so no pins and no message are shown.
         */
        @Override
        public void onInterrupted(StatusException e) {
        }

        @Override
        public void onCompleted() {
            int color = getResources().getColor(R.color.blue);

            // The cluster listener passed here zooms into the markers of a tapped cluster instead
            // of opening anything.
            removeOldAndShowPinsOnMap(KEY_OVERLAY_TICKETS, pins, color,
                    new ClusterClickListener());
            zoomToMyPositionWithPins(pins);
        }

        /**
         * Builds a TableLayout with one row per ticket. It runs inside doInBackground and may
         * block on template lookups, and it fills ticket.template and ticket.priority as side
         * effects.
         */
        View makeTicketBubbleView(List<Ticket> tickets) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            TableLayout view = (TableLayout) inflater.inflate(
                    R.layout.map_events_bubble_content, null);

            for (int i = 0; i < tickets.size(); i++) {
                final Ticket ticket = tickets.get(i);

                // The template is fetched with its base typed as "tickets". A failed fetch is only
                // printed, and the row is still shown with the ticket's existing priority. Unlike
                // GetTemplateAndOpen, this path does not save the ticket afterwards.
                if (ticket.template == null) {
                    TemplateBase templateBase = ticket.templateBase;
                    templateBase.setType("tickets");
                    try {
                        ticket.template = templateProvider.getTemplate(templateBase);
                    } catch (StatusException e) {
                        e.printStackTrace();
                    }
                }
                if (ticket.template != null) {
                    applyDynamics(ticket);

                    // Only top-level fields are scanned, and there is no break. If several
                    // PRIORITY fields have a selection, the last one wins.
                    for (FlexBase flexBase : ticket.template.getContent()) {
                        if (flexBase.getType() == FlexType.PRIORITY) {
                            FlexPriority flexPriority = (FlexPriority) flexBase;

                            if (flexPriority.hasSelectedVariant()) {
                                ticket.priority = flexPriority.getSelectedValue().getValueFromString();
                            }
                        }
                    }
                }

                View item = inflater.inflate(R.layout.map_bubble_event_item, null);
                ViewUtils.getTextView(item, R.id.title).setText(String.format("TT#%d", ticket.id));

                // The date column is pushed right by the dp150 dimension. Despite its id, that
                // column shows the priority.
                int paddingPx = getResources().getDimensionPixelOffset(R.dimen.dp150); // 150dp
                                                                                       // padding

                TextView dateTextView = ViewUtils.getTextView(item, R.id.date);
                dateTextView.setPadding(paddingPx, dateTextView.getPaddingTop(),
                        dateTextView.getPaddingRight(), dateTextView.getPaddingBottom());

                ViewUtils.getTextView(item, R.id.date).setText(ticket.priority);

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetTemplateAndOpen getTemplateTask = new GetTemplateAndOpen(ticket);
                        getTemplateTask.execute();
                    }
                });

                // Only the last row gets a transparent background; the other rows keep the
                // layout's own background.
                if (i == tickets.size() - 1) {
                    item.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                view.addView(item);
            }

            return view;
        }

        void applyDynamics(Ticket ticket) {

            Iterable<FlexDynamic> flexDynamics = ticket.getMergedDynamicParameters();
            for (FlexDynamic flexDynamic : flexDynamics) {
                applyDynamic(ticket.template.getContent(), flexDynamic);
            }
        }

        /**
         * Searches depth-first through SET folders and writes the raw string into the first field
         * whose id matches. A true result propagates up, so each dynamic is applied at most once.
         * Matching fields later in the tree are left unchanged.
         */
        boolean applyDynamic(List<FlexBase> baseContent, FlexDynamic flexDynamic) {
            for (FlexBase flexBase : baseContent) {
                if (flexBase.getType() == FlexType.SET) {
                    boolean result = applyDynamic(((FlexFolder) flexBase).getContent(),
                            flexDynamic);
                    if (result)
                        return true;
                } else if (flexBase.getId().equals(flexDynamic.getId())) {
                    String text = flexDynamic.getValue();
                    ((FlexValue) flexBase).setValue(text);

                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds throwaway icon-less pins only to carry the clustered markers' positions into
     * zoomToPins.
     */
    final class ClusterClickListener implements ClusterMaker.ClusterClickListener {

        @Override
        public void onClusterClick(List<Marker> markers) {

            List<Pin> tempPins = new ArrayList<Pin>(markers.size());

            for (Marker marker : markers) {
                Pin pin = new Pin(getActivity(), mapView, null, marker.getPosition());
                tempPins.add(pin);
            }
            zoomToPins(tempPins);
        }
    }

    class GetTemplateAndOpen extends ProgressTaskDialog {

        Ticket ticket;

        public GetTemplateAndOpen(Ticket ticket) {
            super(l10n.getStringFor(R.string.tickets_opening));
            this.ticket = ticket;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // A template fetched here is saved through ticketProvider.update, so later opens skip
            // the fetch. A StatusException from getTemplate ends the task in onInterrupted, which
            // logs it, shows an error toast and skips navigation.
            if (ticket.template == null) {
                ticket.templateBase.setType("tickets");
                Template template = templateProvider.getTemplate(ticket.templateBase);
                ticket.template = template;

                ticketProvider.update(ticket);
            }

            // The null check is on ticket.dynamics, but the values applied come from
            // getMergedDynamicParameters. This can rewrite fields the bubble already filled with
            // raw strings, this time with typed values.
            if (ticket.dynamics != null)
                applyDynamics(ticket);
        }

        @Override
        public void onCompleted() {
            Bundle arguments = new Bundle(1);
            // The ticket screen receives only the id plus the update flag, not the Ticket object
            // itself.
            arguments.putInt("ticket_id", ticket.id);
            arguments.putBoolean("ticket_to_update", true);
            NavigationPage targetPage = new NavigationPage.Builder().setArguments(arguments)
                    .buildForClass(TicketFragment.class);

            navigationManager.navigateTo(targetPage);
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            toastProvider.showError(e.getMessage());
        }

        protected void applyDynamics(Ticket ticket) {

            Iterable<FlexDynamic> flexDynamics = ticket.getMergedDynamicParameters();
            for (FlexDynamic flexDynamic : flexDynamics) {
                applyDynamic(ticket.template.getContent(), flexDynamic);
            }
        }

        /**
         * Same depth-first, first-match walk as in TicketPlaceTask. The difference is that the
         * string is converted to the field's type first, and a null result is still written.
         */
        protected boolean applyDynamic(List<FlexBase> baseContent, FlexDynamic flexDynamic) {
            for (FlexBase flexBase : baseContent) {
                if (flexBase.getType() == FlexType.SET) {
                    boolean result = applyDynamic(((FlexFolder) flexBase).getContent(),
                            flexDynamic);
                    if (result)
                        return true;
                } else if (flexBase.getId().equals(flexDynamic.getId())) {

                    Object value = getValueByType(flexDynamic.getValue(), flexBase);

                    ((FlexValue) flexBase).setValue(value);

                    return true;
                }
            }
            return false;
        }

        /**
         * Turns a dynamic's text into a value for the field's type, and returns null for null or
         * empty text. CHECK gives TRUE only for "true" in any case, and FALSE for anything else.
         * Types without a case, such as SET, give null.
         */
        private Object getValueByType(String text, FlexBase flexBase) {
            Object value = null;

            if (!TextUtils.isEmpty(text)) {
                FlexType type = flexBase.getType();
                switch (type) {
                    case CHECK:
                        value = Boolean.valueOf(text);
                        break;
                    case DATE:
                    case TIME:
                        try {
                            // Tries a full timestamp with zone offset first, then a day-only date.
                            // If every attempt fails, the value stays null.
                            value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(text);
                        } catch (ParseException e) {
                            log.toError(e);
                            try {
                                // The first two patterns use the device's default locale. Each
                                // failed attempt is logged before the next one is tried.
                                value = new SimpleDateFormat("yyyy-MM-dd").parse(text);
                            } catch (ParseException e1) {
                                log.toError(e1);
                                try {
                                    // This is the Date.toString layout. Day and month names are
                                    // parsed in English.
                                    value = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US)
                                            .parse(text);
                                } catch (ParseException e2) {
                                    log.toError(e2);
                                }
                            }
                        }
                        break;
                    case NUMERIC:
                        boolean isFloatPoint = ((FlexNumeric) flexBase).isFloatPoint;
                        // "12.50" gives a BigDecimal of 12.50 when the field is floating point,
                        // and "7" gives a BigInteger of 7 when it is not. Text such as "12.5" for
                        // a whole-number field throws NumberFormatException, which is not a
                        // StatusException.
                        value = isFloatPoint ? new BigDecimal(text) : new BigInteger(text);
                        break;
                    case TEXT:
                    case MEDIA:
                    case ENUM:
                    case PRIORITY:
                    case SUBSYSTEM:
                        value = text;
                        break;
                    default:
                        break;
                }
            }
            return value;
        }
    }
}
