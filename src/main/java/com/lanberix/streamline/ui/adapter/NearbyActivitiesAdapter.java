/*
 * Shows caller-supplied Group and Child objects in an expandable list. Each group row shows its
 * title, the sum of its children's counts and an arrow that follows the expanded state. Each child
 * row shows "title (count)". Data arrives only through setGroups, and until then the empty list
 * gives no rows. IDs come from the objects' hashCode, so the Group and Child implementations
 * decide how stable they are.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class NearbyActivitiesAdapter extends BaseExpandableListAdapter {

    protected Context context;
    /**
     * Starts as an empty list, so the counts work before setGroups is called.
     */
    protected List<Group> groups = Collections.emptyList();

    public NearbyActivitiesAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only the reference is replaced; the list is then read on each later adapter call.
     */
    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return -1;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getChildren().size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Child getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Group group = getGroup(groupPosition);
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nearby_activities_item_group, parent, false);
            holder = new GroupViewHolder();
            holder.title = ViewUtils.getTextView(convertView, R.id.title);
            holder.count = ViewUtils.getTextView(convertView, R.id.count);
            holder.arrow = ViewUtils.getImageView(convertView, R.id.arrow);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.title.setText(group.getTitle());
        // Shows the total of the child counts, not the number of children; for example, children
        // with counts 2 and 5 show "7".
        holder.count.setText(String.valueOf(getChildSumCount(group)));

        int arrowRes;
        // The collapse arrow shows while the group is expanded and the expand arrow while it is
        // collapsed. It is set on every bind, so a recycled row drops its old state.
        if (isExpanded) {
            arrowRes = R.drawable.ic_arrow_collapse;
        } else {
            arrowRes = R.drawable.ic_arrow_expand;
        }
        holder.arrow.setImageResource(arrowRes);

        return convertView;
    }

    /**
     * Adds up every child's count; an empty group gives 0.
     */
    protected int getChildSumCount(Group group) {
        int count = 0;
        for (Child child : group.getChildren()) {
            count += child.getCount();
        }

        return count;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Child child = getChild(groupPosition, childPosition);
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nearby_activities_item_child, parent, false);
            holder = new ChildViewHolder();
            holder.title = ViewUtils.getTextView(convertView, R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // A child titled "Park" with count 3 shows as "Park (3)".
        holder.title.setText(String.format("%s (%d)", child.getTitle(), child.getCount()));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class GroupViewHolder {
        public TextView title;
        TextView count;
        public ImageView arrow;
    }

    private static class ChildViewHolder {
        public TextView title;
    }

    /**
     * Supplied by callers: the title fills the group row, and the children become its child rows.
     */
    public interface Group {
        String getTitle();
        List<Child> getChildren();
    }

    /**
     * Its count is shown next to its title and added into the group's total.
     */
    public interface Child {
        String getTitle();
        int getCount();
    }
}
