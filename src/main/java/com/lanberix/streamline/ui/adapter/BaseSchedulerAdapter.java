/*
 * Groups Visitable items into Visit groups keyed by a site ID string, and serves them as the
 * groups and children of an expandable list; subclasses must still supply the group and child
 * views. The constructor runs convertToVisit once. It resolves each item's numeric site through
 * the resource provider on the default host, or to localized text for -1 or an unknown site. It
 * then appends the item to the first group whose getSiteID matches, or to a new group. Visit
 * recomputes its key from its first event on every call, so a group must never be left empty;
 * remove() drops a group as soon as it empties.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.domain.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class BaseSchedulerAdapter extends BaseExpandableListAdapter {

    /**
     * Every provider is fetched from DependencyInjector while the field initializers run, so the
     * adapter cannot be built before the injector has them.
     */
    protected L10NProvider                   l10n             = DependencyInjector.getInstance(L10NProviderImpl.class);
    protected Context                        context          = DependencyInjector.getInstance(Context.class);
    protected StreamlineResourceProvider     resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
    protected MultiServerProvider            multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    protected Logger                         log              = LoggerFactory.getLogger(getClass());

    /**
     * Group order is the order in which each site first appears in the constructor's list; each
     * group holds its items in input order.
     */
    protected List<Visit>                    visits;

    protected BaseSchedulerAdapter(List<? extends Visitable> events) {
        visits = convertToVisit(events);
    }

    @Override
    public int getGroupCount() {
        return visits.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Both this and getChild index straight into the lists, so a stale position after remove()
        // or clear() throws rather than returning null.
        return visits.get(groupPosition).getGroupEvents().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return visits.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return visits.get(groupPosition).getGroupEvents().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Visit does not override hashCode, so the ID is the group object's identity hash. It
        // stays stable only while that Visit instance lives.
        return visits.get(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child's int getID() is widened to long, so two items with the same ID in different
        // groups share a child ID.
        return visits.get(groupPosition).getGroupEvents().get(childPosition).getID();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void remove(Event event) {
        String eventSiteID;
        // This key must come out equal to the one convertToVisit built, or no group matches and
        // the call only notifies. For -1 both use the same localized text; otherwise this reads
        // the event's own site object instead of querying the provider.
        if (event.getSiteID() == -1)
            eventSiteID = l10n.getStringFor(R.string.no_site_events);
        else
            eventSiteID = event.site.getSiteID();

        for (Visit visit : visits) {
            if (!visit.getSiteID().equals(eventSiteID))
                continue;

            for (Visitable visitedEvent : visit.getGroupEvents()) {
                if (visitedEvent.getID() == event.getID()) {
                    // Breaking right after the removal is required: the for-each iterator would
                    // throw ConcurrentModificationException on its next step.
                    visit.getGroupEvents().remove(visitedEvent);
                    break;
                }
            }

            if (visit.getGroupEvents().isEmpty()) {
                // The same applies here. The outer loop must stop once a group is removed from
                // visits, so at most one emptied group is dropped per call.
                visits.remove(visit);
                break;
            }
        }

        // Runs even when nothing matched, so the list always redraws.
        notifyDataSetChanged();
    }

    public void clear() {
        visits.clear();
        notifyDataSetChanged();
    }

    /**
     * For example, items with site IDs 5, -1, 5 give two groups: site 5 holding the first and
     * third items, then the no-site group holding the second. Every site the provider cannot find
     * shares the single site_is_not_found group.
     */
    private List<Visit> convertToVisit(List<? extends Visitable> events) {
        List<Visit> visits = new ArrayList<Visit>();

        for (Visitable event : events) {
            String siteID;
            if (event.getSiteID() == -1)
                siteID = l10n.getStringFor(R.string.no_site_events);
            else {
                try {
                    siteID = resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), event.getSiteID()).getSiteID();
                } catch (NoSuchElementException e) {
                    siteID = l10n.getStringFor(R.string.site_is_not_found);
                }
            }

            Visit visit = getVisit(visits, siteID);
            visit.addEventToGroup(event);
        }

        return visits;
    }

    /**
     * A linear scan over existing groups, so building costs items × groups comparisons. Each
     * comparison re-resolves the group's site through Visit.getSiteID.
     */
    private Visit getVisit(List<Visit> visits, String siteID) {
        for (Visit visit : visits)
            if (visit.getSiteID().equals(siteID))
                return visit;

        // The new group has no events yet and is not tagged with siteID. It takes that key from
        // the event the caller adds right after, which keeps every stored group non-empty.
        Visit visit = new Visit();
        visits.add(visit);
        return visit;
    }


    public interface Visitable {
        public enum Type { EVENT, EVENT_TEMPLATE, CUSTOM_EVENT };
        int getID();
        int getSiteID();
        Type getType();
    }


    /**
     * An inner class, so each Visit reads the enclosing adapter's resourceProvider,
     * multiServerProvider and log; only l10n is injected into the Visit itself.
     */
    public class Visit {

        @Dependency(type = L10NProviderImpl.class)
        L10NProvider l10n;

        protected List<Visitable> groupEvents;

        public Visit() {
            // Injection runs first so l10n is set before getSiteID or getSiteName can be called.
            DependencyInjector.injectDependency(this);
            this.groupEvents = new ArrayList<Visitable>();
        }

        public void addEventToGroup(Visitable event) {
            groupEvents.add(event);
        }

        public String getSiteID() {
            // Throws IndexOutOfBoundsException on an empty group. The lookup mirrors
            // convertToVisit so the keys it returns match the ones grouping used.
            Visitable firstEvent = groupEvents.get(0);

            if (firstEvent.getSiteID() == -1)
                return l10n.getStringFor(R.string.no_site_events);
            try {
                return resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), firstEvent.getSiteID()).getSiteID();
            } catch (NoSuchElementException e) {
                log.toError(e);
                return l10n.getStringFor(R.string.site_is_not_found);
            }
        }

        public String getSiteName() {
            Visitable firstEvent = groupEvents.get(0);

            // Returns the site's display name rather than its ID string, falling back to the same
            // two localized texts as getSiteID.
            if (firstEvent.getSiteID() != -1) {
                try {
                    return resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), firstEvent.getSiteID()).getName();
                } catch (NoSuchElementException e) {
                    log.toError(e);
                    return l10n.getStringFor(R.string.site_is_not_found);
                }
            }
            return l10n.getStringFor(R.string.no_site_events);
        }

        public List<Visitable> getGroupEvents() {
            return groupEvents;
        }

        public boolean isCompleted() {
            return countCompleted() == countEvents() ? true : false;
        }

        public int countCompleted() {
            return 0;
        }

        public int countEvents() {
            return groupEvents.size();
        }
    }
}
