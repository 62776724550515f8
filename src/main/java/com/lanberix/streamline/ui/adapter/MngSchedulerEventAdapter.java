/*
 * Shows event templates in an expandable list grouped by user. The constructor injects the
 * localisation, server and resource providers, then sorts the given events into one list per user
 * ID. Group rows show the user's full name looked up on the default host. Child rows show the
 * activity name as the title and "site ID - site name" beneath it. A lookup that throws
 * NoSuchElementException is logged and turns the row into a disabled, error-coloured entry with a
 * localised message.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;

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
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.EventTemplate;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class MngSchedulerEventAdapter extends BaseExpandableListAdapter {

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    protected Context context;
    protected Logger log;

    /**
     * Keyed by user ID. SparseArrayCompat keeps its keys in ascending order, so group position i
     * belongs to the i-th smallest user ID.
     */
    protected SparseArrayCompat<ArrayList<EventTemplate>> groups;

    public MngSchedulerEventAdapter(Context context, List<EventTemplate> events) {
        // Fills the annotated provider fields, which the view methods below rely on.
        DependencyInjector.injectDependency(this);
        this.context = context;
        this.log = LoggerFactory.getLogger(getClass());
        this.groups = new SparseArrayCompat<>();
        fillGroups(events);
    }

    protected void fillGroups(List<EventTemplate> events) {
        // Each event is appended to its user's list, which is created the first time that user
        // appears, so every group has at least one event and keeps the input order. For example,
        // user IDs 7, 3, 7 give group 0 = [second event] for user 3 and group 1 = [first, third]
        // for user 7.
        for (EventTemplate eventTemplate : events) {
            int key = eventTemplate.getUserID();
            if (groups.get(key) == null) {
                groups.put(key, new ArrayList<EventTemplate>());
            }
            groups.get(key).add(eventTemplate);
        }
        // Once all events are placed, each list's spare capacity is released.
        for (int i = 0; i < groups.size(); i++) {
            int key = groups.keyAt(i);
            ArrayList<EventTemplate> group = groups.get(key);
            group.trimToSize();
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).size();
    }

    @Override
    public List<EventTemplate> getGroup(int groupPosition) {
        // Maps the position to its key and returns the stored list itself, not a copy.
        return groups.get(groups.keyAt(groupPosition));
    }

    @Override
    public EventTemplate getChild(int groupPosition, int childPosition) {
        List<EventTemplate> group = getGroup(groupPosition);
        return group.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        EventTemplate event = getChild(groupPosition, childPosition);
        return event.getID();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        List<EventTemplate> events = getGroup(groupPosition);

        // Safe because fillGroups never creates an empty group; the first event's user ID is the
        // group's key.
        int userId = events.get(0).getUserID();

        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.scheduler_visit, parent, false);
            holder = new GroupViewHolder();
            holder.title = ViewUtils.getTextView(convertView, R.id.title);
            holder.description = ViewUtils.getTextView(convertView, R.id.description);
            holder.arrow = ViewUtils.getImageView(convertView, R.id.arrow);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        String title = resourceProvider.getUserBy(serverProvider.getDefaultHost(), userId).getFullName();

        holder.title.setText(title);
        // The description line is hidden on every group row.
        ViewUtils.setVisible(holder.description, false);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        EventTemplate event = getChild(groupPosition, childPosition);

        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mng_scheduler_item, parent, false);
            holder = new ChildViewHolder();
            holder.title = ViewUtils.getTextView(convertView, R.id.title);
            holder.subTitle = ViewUtils.getTextView(convertView, R.id.subTitle);
            holder.date = ViewUtils.getTextView(convertView, R.id.date);
            // The layout's own background is saved when the row is inflated so that each bind can
            // restore it.
            holder.background = convertView.getBackground();
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // Reset before the lookups, because a recycled row may have been disabled and recoloured
        // by a failed lookup for another event.
        convertView.setEnabled(true);
        convertView.setBackground(holder.background);

        String subText;
        // A site ID of -1 means the event has no site and shows the no-site text; any other value
        // is looked up on the default host.
        if (event.getSiteID() != -1) {
            try {
                String siteId = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), event.getSiteID()).getSiteID();
                String siteName = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), event.getSiteID()).getName();
                subText = String.format("%s - %s", siteId, siteName);
            } catch (NoSuchElementException e) {
                log.toError(e);
                subText = l10n.getStringFor(R.string.site_not_found);
                convertView.setEnabled(false);
                convertView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.toast_error)));
            }
        } else {
            subText = l10n.getStringFor(R.string.no_site);
        }
        holder.subTitle.setText(subText);

        // The activity lookup runs whatever the site lookup returned, so both failures can apply,
        // and either one leaves the row disabled with the error background.
        try {
            ActivityEvent activity = resourceProvider.getActivityBy(event.getActivityID());
            subText = activity.getName();
            holder.title.setText(subText);
        } catch (NoSuchElementException e) {
            log.toError(e);
            subText = l10n.getStringFor(R.string.activity_not_found);
            holder.title.setText(subText);
            convertView.setEnabled(false);
            convertView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.toast_error)));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private static class GroupViewHolder {
        public TextView description;
        public TextView title;
        public ImageView arrow;
    }

    private static class ChildViewHolder {
        TextView date;
        TextView subTitle;
        TextView title;
        Drawable background;
    }
}
