/*
 * Shows an Inventory's units in an expandable list with two groups. Group 0 lists brand-new units
 * under the first name, and any other position lists disconnected units under the second. Child
 * rows are built by an InventoryViewBuilder, and this adapter then binds each row's context icon
 * so that a tap reports the unit and its group to a ContextClickListener. The inventory's lists
 * are read on every call, so the adapter shows their current contents.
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
import com.lanberix.streamline.core.model.Inventory;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryUnit;
import com.lanberix.streamline.utils.ViewUtils;

public class InventoryWarehouseAdapter extends BaseExpandableListAdapter {

    protected Context context;
    protected InventoryViewBuilder viewBuilder;
    protected Inventory inventory;
    protected final String firstGroupName;
    protected final String secondGroupName;
    /**
     * Can be set at any time, because it is looked up when the icon is tapped, not when the row is
     * bound.
     */
    protected ContextClickListener contextClickListener;

    public InventoryWarehouseAdapter(
            Context context,
            Inventory inventory,
            String firstGroupName,
            String secondGroupName
    ) {
        this.context = context;
        viewBuilder = new InventoryViewBuilder(context);
        this.inventory = inventory;
        this.firstGroupName = firstGroupName;
        this.secondGroupName = secondGroupName;
    }

    public void setContextClickListener(ContextClickListener contextClickListener) {
        this.contextClickListener = contextClickListener;
    }

    @Override
    public int getGroupCount() {
        // There are always two groups whatever the lists hold; an empty list gives a group with no
        // children.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        // Positions other than 0 fall through to the disconnected list, the same split used by
        // getChild, getGroupView and the click handler.
        if (groupPosition == 0) {
            count = inventory.getBrandNew().size();
        } else {
            count = inventory.getDisconnected().size();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public FlexInventoryUnit getChild(int groupPosition, int childPosition) {
        FlexInventoryUnit item;
        if (groupPosition == 0) {
            item = inventory.getBrandNew().get(childPosition);
        } else {
            item = inventory.getDisconnected().get(childPosition);
        }
        return item;
    }

    @Override
    public long getGroupId(int groupPosition) {
        if (groupPosition == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The unit's hashCode is used as the child ID.
        return getChild(groupPosition, childPosition).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new row gets its holder stored in the tag; the title is set below for both new and
        // recycled rows.
        if (convertView == null) {
            GroupViewHolder holder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.inventory_warehouse_item, null, false);
            holder.title = ViewUtils.getTextView(convertView, R.id.title);
            holder.arrow = ViewUtils.getImageView(convertView, R.id.arrow);
            convertView.setTag(holder);
        }

        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
        if (groupPosition == 0) {
            holder.title.setText(firstGroupName);
        } else {
            holder.title.setText(secondGroupName);
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final FlexInventoryUnit unit = getChild(groupPosition, childPosition);
        // This builder is never given a context listener of its own, so the icon's click handling
        // comes only from the handler set below.
        View view = viewBuilder.build(convertView, unit);
        View context = ViewUtils.getImageView(view, R.id.context);
        if (context != null) {
            // A new handler is set on every bind and replaces the one from the row's previous use,
            // so a tap on a recycled row reports the unit it now shows. The handler captures that
            // unit and its group position.
            context.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contextClickListener != null){
                        if (groupPosition == 0) {
                            contextClickListener.onAddedContextClick(v, unit);
                        } else {
                            contextClickListener.onDisconnectedContextClick(v, unit);
                        }
                    }
                }
            });
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static final class GroupViewHolder {
        TextView title;
        ImageView arrow;
    }

    public interface ContextClickListener  {
        void onAddedContextClick(View view, FlexInventoryUnit unit);
        void onDisconnectedContextClick(View view, FlexInventoryUnit unit);
    }
}
