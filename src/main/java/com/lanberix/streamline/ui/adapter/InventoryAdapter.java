/*
 * Shows inventory items in a list by handing each row to an InventoryViewBuilder, which inflates
 * or reuses the row view and fills it. Click listeners are passed both to the parent adapter and
 * to the builder, so rows the builder inflates get the same listeners.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryBase;

public class InventoryAdapter extends FlexObjectAdapter {

    protected Context context;
    protected InventoryViewBuilder viewBuilder;

    public InventoryAdapter(Context context) {
        super(context);
        this.context = context;
        viewBuilder = new InventoryViewBuilder(context);
    }

    public void setContextMenuAvailable(boolean contextAvailable) {
        viewBuilder.setContextMenuAvailable(contextAvailable);
    }

    @Override
    public void setItemClickListener(View.OnClickListener clickListener) {
        super.setItemClickListener(clickListener);
        viewBuilder.setItemClickListener(clickListener);
    }

    @Override
    public void setContextClickListener(View.OnClickListener clickListener) {
        super.setContextClickListener(clickListener);
        viewBuilder.setContextClickListener(clickListener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item held by this adapter must be a FlexInventoryBase, or this cast throws a
        // ClassCastException.
        FlexInventoryBase item = (FlexInventoryBase) getItem(position);
        return viewBuilder.build(convertView, item);
    }
}
