/*
 * Shows legend groups as an expandable list, where each group row and each item row carries a
 * Switch that the user can flip. update swaps in a new group list on the UI thread and refreshes
 * LegendAdapter, which reads the view's legendGroups field directly for every count and row. A
 * hand-made toggle writes the new state into the LegendItem or LegendGroup, records it by alias or
 * group name in manuallyChangedItems or manuallyChangedGroups, and then notifies the registered
 * listener. Callers can later query those maps to learn whether, and to what value, the user
 * overrode a given alias or group.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LegendView extends ExpandableListView {

    private LegendAdapter adapter;
    private List<LegendGroup> legendGroups;
    /**
     * Last state the user chose by hand for each item alias; a later toggle of the same alias
     * overwrites the entry, and entries are kept across calls to update.
     */
    Map<String, Boolean> manuallyChangedItems;
    /**
     * Same record for groups, keyed by group name.
     */
    Map<String, Boolean> manuallyChangedGroups;

    public LegendView(Context context) {
        super(context);
        init(context);
    }

    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LegendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LegendView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Runs from every constructor and starts with an empty group list, so the adapter reports zero
     * groups until update is called.
     */
    private void init(Context context) {
        legendGroups = new ArrayList<>();
        adapter = new LegendAdapter(context);
        setAdapter(adapter);
        manuallyChangedItems = new HashMap<>();
        manuallyChangedGroups = new HashMap<>();
    }

    public LegendGroup getGroupAt(int groupPosition) {
        return adapter.getGroup(groupPosition);
    }

    public interface LegendItemCheckChangedListener {
        void onCheckChanged(LegendItem legendItem, boolean state);
        void onGroupCheckChanged(LegendGroup group, boolean state);
    }

    /**
     * Optional; both callbacks below check for null, so with no listener a toggle only updates the
     * model and the maps.
     */
    LegendItemCheckChangedListener listener;

    public void setLegendItemCheckChangedListener(LegendItemCheckChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The list is not copied, so the view keeps the caller's list. Posting defers both the swap
     * and notifyDataSetChanged to the view's message queue, so they run together on the UI thread
     * even when called from another thread.
     */
    public void update(final List<LegendGroup> legendGroups) {
        this.post(new Runnable() {
            @Override
            public void run() {
                LegendView.this.legendGroups = legendGroups;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * True when the user has toggled this alias by hand at least once, whatever value was chosen.
     */
    public boolean isManuallyCheckChanged(String alias) {
        for (String s : manuallyChangedItems.keySet()) {
            if (s.equals(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the recorded hand-set state, or false when the alias was never toggled, so callers
     * need isManuallyCheckChanged to tell an untouched item from one switched off.
     */
    public boolean getManuallyCheck(String alias) {
        for (String s : manuallyChangedItems.keySet()) {
            if (s.equals(alias)) {
                return manuallyChangedItems.get(s);
            }
        }
        return false;
    }

    /**
     * Group counterparts of the two item lookups, keyed by group name with the same false default.
     */
    public boolean isGroupManuallyCheckChanged(String name) {
        for (String s : manuallyChangedGroups.keySet()) {
            if (s.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean getGroupManuallyCheck(String name) {
        for (String s : manuallyChangedGroups.keySet()) {
            if (s.equals(name)) {
                return manuallyChangedGroups.get(s);
            }
        }
        return false;
    }

    /**
     * A name that matches no group is reported as enabled, so with an empty list every name
     * returns true.
     */
    public boolean isLegendGroupEnabled(final String name) {
        final LegendGroup legendGroup = CollectionUtils.find(legendGroups, new LegendGroupPredicate(name));
        return legendGroup == null || legendGroup.enabled;
    }

    /**
     * Reads the enclosing view's legendGroups on every call rather than holding its own list,
     * which is why update only has to notify it.
     */
    public final class LegendAdapter extends BaseExpandableListAdapter {

        private Context context;

        public LegendAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            return legendGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return legendGroups.get(groupPosition).getItems().size();
        }

        public LegendGroup getGroup(int groupPosition) {
            return legendGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            LegendGroup group = getGroup(groupPosition);
            return group.getItems().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids come from the group name and item alias hash codes and hasStableIds returns
            // true, so rows stay tied to the same id across updates as long as the name or alias
            // does not change.
            return getGroup(groupPosition).getName().hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ((LegendItem)getChild(groupPosition, childPosition)).alias.hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup group) {
            View convertView = view;
            final LegendGroup legendGroup = getGroup(groupPosition);
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.legend_caption, null);
                holder = new GroupViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.switchToggle = (Switch)convertView.findViewById(R.id.switchToggle);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // The name is shown in upper case; this setChecked is a programmatic change, which
            // Switch does not pass on to the by-hand listener.
            holder.title.setText(legendGroup.getName().toUpperCase());
            holder.switchToggle.setChecked(legendGroup.isEnabled());

            // Expansion follows the enabled flag on each bind, so a disabled group is collapsed
            // again whenever its row is bound.
            if (legendGroup.isEnabled()) {
                expandGroup(groupPosition);
            } else {
                collapseGroup(groupPosition);
            }

            // A new listener is attached on each bind because a recycled row may now show another
            // group; setting it replaces the switch's previous listener.
            GroupSwitchCheckListener switchCheckListener = new GroupSwitchCheckListener(groupPosition, legendGroup);
            holder.switchToggle.setOnCheckedChangeByHandListener(switchCheckListener);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLast, View view, ViewGroup group) {
            View convertView = view;
            final LegendItem item = (LegendItem)getChild(groupPosition, childPosition);
            ChildViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.menu_item, null);
                viewHolder = new ChildViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iconLeft);
                ViewGroup.LayoutParams imageLayoutParams = viewHolder.icon.getLayoutParams();
                imageLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                viewHolder.icon.setLayoutParams(imageLayoutParams);

                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.switchToggle = (Switch)convertView.findViewById(R.id.switchToggle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) convertView.getTag();
            }
            // Rows are recycled, so icon, title and switch state are all rewritten on each bind.
            viewHolder.icon.setImageDrawable(item.icon);
            viewHolder.title.setText(item.title);
            viewHolder.switchToggle.setChecked(item.enabled);
            // The callback captures this row's item and rebinding replaces it, so a recycled
            // switch reports to the item it currently shows; the item's enabled flag is updated
            // before the listener hears of the change.
            viewHolder.switchToggle.setOnCheckedChangeByHandListener(new Switch.OnCheckedChangeByHandListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    item.enabled = isChecked;
                    manuallyChangedItems.put(item.alias, isChecked);
                    if (LegendView.this.listener != null) {
                        LegendView.this.listener.onCheckChanged(item, isChecked);
                    }
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        final class GroupViewHolder {
            TextView title;
            Switch switchToggle;
        }

        final class ChildViewHolder {
            ImageView icon;
            TextView title;
            Switch switchToggle;
        }
    }

    /**
     * Handles a hand toggle of a group switch, holding the position and group of the row at the
     * time it was bound.
     */
    final class GroupSwitchCheckListener implements Switch.OnCheckedChangeByHandListener {

        int groupPosition;
        LegendGroup group;

        public GroupSwitchCheckListener(int groupPosition, LegendGroup group) {
            this.groupPosition = groupPosition;
            this.group = group;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Order: the group and each of its items take the new state (items through
            // groupChecked, leaving their own enabled flag alone), then the choice is recorded and
            // reported, and last the group is expanded or collapsed to match.
            group.setEnabled(isChecked);
            List<LegendItem> items = group.getItems();
            for (LegendItem legendItem : items) {
                legendItem.groupChecked = isChecked;
            }
            manuallyChangedGroups.put(group.name, isChecked);
            if (LegendView.this.listener != null) {
                LegendView.this.listener.onGroupCheckChanged(group, isChecked);
            }
            if (isChecked) {
                expandGroup(groupPosition);
            } else {
                collapseGroup(groupPosition);
            }
        }
    }

    /**
     * Plain model for one group; enabled starts true, so a new group is expanded when bound until
     * it is switched off.
     */
    public static class LegendGroup {
        String name;
        private List<LegendItem> items;
        public boolean enabled = true;

        public LegendGroup(String name, List<LegendItem> items) {
            this.name = name;
            this.items = items;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<LegendItem> getItems() {
            return items;
        }

        public void setItems(List<LegendItem> items) {
            this.items = items;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * One legend row: enabled is its own switch state, groupChecked mirrors its group's switch and
     * defaults to true, and alias is both the key in the manual-change map and the source of the
     * row id.
     */
    public static class LegendItem {
        public Drawable icon;
        public String title;
        public boolean enabled;
        public boolean groupChecked = true;
        public String alias;
    }

    /**
     * Matches a group by exact, case-sensitive name; isLegendGroupEnabled uses it to find the
     * group to test.
     */
    private static class LegendGroupPredicate implements Predicate<LegendGroup> {
        private final String name;

        public LegendGroupPredicate(final String name) {
            this.name = name;
        }

        @Override
        public boolean evaluate(LegendGroup legendGroup) {
            return legendGroup.name.equals(this.name);
        }
    }
}
