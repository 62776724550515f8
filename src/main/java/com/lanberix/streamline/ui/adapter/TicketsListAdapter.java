/*
 * Lists tickets as rows showing the site, the ticket number and the priority as both a colour bar
 * and text. The constructor takes a snapshot of the ticket provider into an array and sorts it.
 * Before each row is drawn, the ticket's merged dynamic parameters are written into the matching
 * template fields, and the selected PRIORITY field then overwrites ticket.priority. Binding a row
 * therefore changes the ticket model, and the colour bar is chosen from that updated priority.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexPriority;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.domain.Logger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TicketsListAdapter extends BaseAdapter {

    /**
     * Filled by injectDependency in the constructor, which must run before any row uses l10n.
     */
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    protected TicketProvider ticketProvider;
    protected SiteProvider siteProvider;
    final Context context;
    final LayoutInflater inflater;
    Ticket[] tickets;

    /****************************** Logging  */
    private Logger log = LoggerFactory.getLogger(TicketsListAdapter.class);

    public TicketsListAdapter(Context acontext) {
        DependencyInjector.injectDependency(this);
        context = acontext;
        ticketProvider = DependencyInjector.getInstance(TicketProvider.class);
        siteProvider = DependencyInjector.getInstance(SiteProviderImpl.class);
        // The array is sized from the provider and filled through toArray, so tickets added to the
        // provider later do not appear here.
        tickets = new Ticket[ticketProvider.size()];
        ticketProvider.toArray(tickets);
        // Arrays.sort on objects is stable, so the acknowledge sort that follows becomes the main
        // order, and this site or priority order breaks ties inside each acknowledge group.
        Arrays.sort(tickets, siteProvider.isLoggedToSite() ? Ticket.ByLoginSite : Ticket.ByPriority);
        // TT_Acknowledge sorting should be last sorting
        Arrays.sort(tickets, Ticket.ByAcknowledge);
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return tickets.length;
    }

    @Override
    public Object getItem(int position) {
        return tickets[position];
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so it changes whenever the array is re-sorted or replaced.
        return position;
    }

    /**
     * Replaces the array as given, neither sorted nor copied; it does not notify observers, and
     * getCount follows the new length.
     */
    public void setTicketsToDisplay(Ticket[] ticketsToDisplay) {
        tickets = ticketsToDisplay;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ticket_item, null);
            holder = new ViewHolder();
            holder.site = (TextView) convertView.findViewById(R.id.site);
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.priorityText = (TextView) convertView.findViewById(R.id.priorityText);
            holder.priority = convertView.findViewById(R.id.priority);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Ticket ticket = (Ticket) getItem(position);

        // A ticket without a template keeps its stored priority and skips the dynamic parameters.
        Template template = ticket.template;
        if (template != null) {
            applyDynamics(ticket);
            // Only top-level fields are checked, so a PRIORITY field inside a folder is not read;
            // if several have a selection, the last one wins.
            for (FlexBase flex : ticket.template.getContent()) {
                if (flex.getType() == FlexType.PRIORITY) {
                    FlexPriority fv = (FlexPriority) flex;
                    if (fv.hasSelectedVariant()) {
                        ticket.priority = fv.getSelectedValue().getValueFromString();
                    }
                }
            }
        }

        // The colour match ignores case, so "major" gives orange. A null, empty or unknown
        // priority stays blue.
        int priorityColor = R.color.priority_blue;
        if (!TextUtils.isEmpty(ticket.priority)) {
            if (ticket.priority.equalsIgnoreCase("Critical")) {
                priorityColor = R.color.priority_red;
            } else if (ticket.priority.equalsIgnoreCase("Major")) {
                priorityColor = R.color.priority_orange;
            } else if (ticket.priority.equalsIgnoreCase("Minor")) {
                priorityColor = R.color.priority_green;
            }
        }

        holder.priority.setBackgroundColor(context.getResources().getColor(priorityColor));

        // A null site ID or name is shown as "", so a site ID of "S12" with no name prints "S12 -
        // "; only when both are empty is the no-site string shown.
        String siteId = ticket.siteId == null ? "" : ticket.siteId;
        String siteName = ticket.siteName == null ? "" : ticket.siteName;

        if (siteId.isEmpty() && siteName.isEmpty()) {
            holder.site.setText(l10n.getStringFor(R.string.no_site));
        } else {
            holder.site.setText(String.format("%s - %s", siteId, siteName));
        }

        holder.number.setText("TT# " + ticket.id);

        holder.priorityText.setText(ticket.priority);

        return convertView;
    }

    /**
     * Applies every merged dynamic parameter, each one separately, to the template's content.
     */
    protected void applyDynamics(Ticket ticket) {
        for (FlexDynamic dynamic : ticket.getMergedDynamicParameters()) {
            applyDynamic(ticket.template.getContent(), dynamic);
        }
    }

    /**
     * Searches depth first, going into folders. The first field whose ID equals the dynamic's ID
     * receives the converted value, and true stops the search. The value is set even when the
     * conversion gives null, so an empty dynamic value clears the field.
     */
    protected boolean applyDynamic(List<FlexBase> content, FlexDynamic dynamic) {
        for (FlexBase flexBase : content) {
            if (flexBase.getType() == FlexType.SET) {
                boolean apply = applyDynamic(((FlexFolder) flexBase).getContent(), dynamic);
                if (apply) {
                    return true;
                }
            } else {
                if (flexBase.getId().equals(dynamic.getId())) {
                    String value = dynamic.getValue();
                    Object o = getValueByType(value, flexBase);
                    ((FlexValue) flexBase).setValue(o);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null or empty value gives null. ENUM, SUBSYSTEM, PRIORITY, TEXT and MEDIA keep the string
     * as it is. CHECK uses Boolean.valueOf, so only "true", ignoring case, gives true.
     */
    private Object getValueByType(String value, FlexBase flexBase) {
        Object o = null;
        if (!TextUtils.isEmpty(value)) {

            switch (flexBase.getType()) {
                case ENUM:
                case SUBSYSTEM:
                case PRIORITY:
                case TEXT:
                case MEDIA:
                    o = value;
                    break;
                case CHECK:
                    o = Boolean.valueOf(value);
                    break;
                // For "14:30", the "HH:mm" pattern succeeds. The code then falls into the date
                // patterns, which all fail on "14:30", and since a failed parse never assigns o,
                // the time Date from "HH:mm" is kept. Every failed pattern is logged.
                case TIME:
                    try {
                        o = new SimpleDateFormat("HH:mm").parse(value);
                    } catch (ParseException e1) {
                        log.toError(e1);
                        try {
                            o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(value);
                        } catch (ParseException e2) {
                            log.toError(e2);
                        }
                    }
                    // falls through to the date patterns
                case DATE:
                    // The patterns are tried in order: full timestamp with zone, then date only,
                    // then the default Date.toString form in US English. The first one that parses
                    // sets o.
                    try {
                        o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(value);
                    } catch (ParseException e) {
                        log.toError(e);
                        try {
                            o = new SimpleDateFormat("yyyy-MM-dd").parse(value);
                        } catch (ParseException e1) {
                            log.toError(e1);
                            try {
                                o = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US).parse(value);
                            } catch (ParseException e2) {
                                log.toError(e2);
                            }
                        }
                    }
                    break;
                // Uses BigDecimal for float fields and BigInteger otherwise. Text that is not a
                // number throws NumberFormatException, which this method does not catch.
                case NUMERIC:
                    if (((FlexNumeric) flexBase).isFloatPoint) {
                        o = new BigDecimal(value);
                    } else {
                        o = new BigInteger(value);
                    }
                    break;

            }
        }
        return o;
    }

    /**
     * Holder for a ticket row's views, kept in the row's tag.
     */
    private static class ViewHolder {
        TextView site;
        TextView number;
        TextView priorityText;
        View priority;
    }
}
