/*
 * Shows EquipmentHead groups, each expandable into its EquipmentItem children. A child row shows
 * the item's name and quantity, plus a status icon and background colour set by its availability
 * flags. The adapter keeps the caller's list itself, not a copy, so edits to that list appear
 * after notifyDataSetChanged.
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
import com.lanberix.streamline.core.model.EquipmentHead;
import com.lanberix.streamline.core.model.EquipmentItem;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

public class EquipmentAdapter extends BaseExpandableListAdapter {

    protected List<EquipmentHead> equipmentHeads;
    protected Context context;

    public EquipmentAdapter(Context context, List<EquipmentHead> equipmentHeads) {
        this.equipmentHeads = equipmentHeads;
        this.context = context;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the list keeps group views out of its
        // recycler and getGroupView receives null each time.
        return -1;
    }

    @Override
    public int getGroupCount() {
        return equipmentHeads.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return equipmentHeads.get(groupPosition).getEquipmentItems().size();
    }

    @Override
    public EquipmentHead getGroup(int groupPosition) {
        return equipmentHeads.get(groupPosition);
    }

    @Override
    public EquipmentItem getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getEquipmentItems().get(childPosition);
    }


    @Override
    public long getGroupId(int groupPosition) {
        // Group IDs are the heads' hash codes, so with hasStableIds true, heads with equal hash
        // codes share an ID.
        return getGroup(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        EquipmentHead equipmentHead = getGroup(groupPosition);

        HeadViewHolder viewHolder;
        if (view == null) {
            // Inflating against the parent with attach false applies the XML layout parameters
            // without adding the view to the group.
            view = LayoutInflater.from(context).inflate(R.layout.equipment_head, viewGroup, false);
            viewHolder = new HeadViewHolder();
            viewHolder.name = ViewUtils.getTextView(view, R.id.name);
            view.setTag(viewHolder);
        } else
            viewHolder = (HeadViewHolder) view.getTag();

        viewHolder.name.setText(equipmentHead.getName());

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        EquipmentItem equipmentItem = getChild(groupPosition, childPosition);

        ItemViewHolder viewHolder;
        if (view == null) {
            view =  LayoutInflater.from(context).inflate(R.layout.equipment_item, viewGroup, false);
            viewHolder = new ItemViewHolder();
            viewHolder.status       = ViewUtils.getImageView(view, R.id.iconStatus);
            viewHolder.name         = ViewUtils.getTextView(view, R.id.name);
            viewHolder.quantity     = ViewUtils.getTextView(view, R.id.quantity);
            view.setTag(viewHolder);
        } else
            viewHolder = (ItemViewHolder) view.getTag();

        viewHolder.name.setText(equipmentItem.getName());
        viewHolder.quantity.setText(String.valueOf(equipmentItem.getQuantity()));

        // The pressable background and the hidden icon are reset on every bind. Otherwise a
        // recycled row would keep the colour and icon of the item it last showed.
        view.setBackgroundResource(R.drawable.base_pressable_background);
        // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or not a
        // status is shown.
        viewHolder.status.setVisibility(View.INVISIBLE);

        // An item that is neither available nor unavailable keeps the hidden icon and the
        // pressable background.
        if (equipmentItem.isAvailable() || equipmentItem.isUnavailable())
            ViewUtils.setVisible(viewHolder.status, true);

        // Unavailable is checked first, so an item that reports both flags is drawn as
        // unavailable.
        if (equipmentItem.isUnavailable()) {
            viewHolder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.cross));
            // setBackgroundColor replaces the pressable drawable set above, so coloured rows lose
            // that background.
            view.setBackgroundColor(context.getResources().getColor(R.color.unavailable));
        } else if (equipmentItem.isAvailable()) {
            viewHolder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.done));
            view.setBackgroundColor(context.getResources().getColor(R.color.available));
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class HeadViewHolder {
        TextView name;
    }

    private static class ItemViewHolder {
        ImageView status;
        TextView name;
        TextView quantity;
    }

}
