/*
 * Builds and refreshes one inventory row: a name, extra "key: value" lines for units, and a
 * context-menu icon. build inflates a new row or reuses a recycled one through the ViewHolder
 * stored in its tag. updateState then sets icon visibility, the enabled state and the background,
 * and setValues fills in the text. The context-menu flag is read on every build call, but the
 * listeners are read only when a row is inflated.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryBase;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryType;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryUnit;
import com.lanberix.streamline.ui.widget.CustomFontTextView;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.HashMap;

public class InventoryViewBuilder {

    protected Context context;
    protected View.OnClickListener itemClickListener;
    protected View.OnClickListener contextClickListener;
    /**
     * Defaults to true, so the context icon follows each item's available actions unless a caller
     * turns it off.
     */
    protected boolean contextMenuAvailable = true;

    public InventoryViewBuilder(Context context) {
        this.context = context;
    }

    public void setItemClickListener(View.OnClickListener clickListener) {
        itemClickListener = clickListener;
    }

    public void setContextClickListener(View.OnClickListener clickListener) {
        contextClickListener = clickListener;
    }

    public void setContextMenuAvailable(boolean contextAvailable) {
        contextMenuAvailable = contextAvailable;
    }

    public View build(View view, FlexInventoryBase item) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.inventory_unit_item, null, false);
            holder = new ViewHolder();
            holder.name = ViewUtils.getTextView(view, R.id.name);
            holder.additional = ViewUtils.getLinearLayout(view, R.id.additional);
            holder.context = ViewUtils.getImageView(view, R.id.context);
            view.setTag(holder);
            // Listeners are bound only when a row is first inflated, and a recycled row keeps the
            // listeners it got then, so a listener set later reaches only rows inflated
            // afterwards.
            if (itemClickListener != null) {
                view.setOnClickListener(itemClickListener);
            }
            if (contextClickListener != null) {
                holder.context.setOnClickListener(contextClickListener);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // updateState reads the holder back from the tag, so it has to run after the setTag call
        // above.
        updateState(view, item);
        setValues(holder, item);

        return view;
    }

    protected void updateState(View view, FlexInventoryBase item) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (!contextMenuAvailable) {
            ViewUtils.setVisible(holder.context, false);
        } else {
            ViewUtils.setVisible(holder.context, item.isAnyActionAvailable());
        }
        // NA items are disabled and painted with the unavailable colour; other items get the
        // pressable background back, which also clears that colour from a recycled row.
        view.setEnabled(!item.isNA());
        if (item.isNA()) {
            view.setBackgroundColor(context.getResources().getColor(R.color.unavailable));
        } else {
            view.setBackgroundResource(R.drawable.base_pressable_background);
        }
    }

    protected void setValues(ViewHolder holder, FlexInventoryBase item) {
        holder.name.setText(item.getName());
        // Removes the extra lines left by the item this recycled row showed before.
        holder.additional.removeAllViews();
        // Only units carry extra key/value data, and the type check guards the cast.
        if (item.getInventoryType() == FlexInventoryType.UNIT) {
            FlexInventoryUnit unit = (FlexInventoryUnit) item;
            addAdditional(holder.additional, unit.getAdditional());
        }
    }

    protected void addAdditional(LinearLayout root, HashMap<String, String> additional) {
        // Adds one grey line per entry in the HashMap's iteration order, which is not defined; an
        // entry "Serial" → "A12" shows as "Serial: A12".
        for (String key : additional.keySet()) {
            CustomFontTextView tv = new CustomFontTextView(context);
            tv.setTextColor(context.getResources().getColor(R.color.grey));
            tv.setText(String.format("%s: %s", key, additional.get(key)));
            root.addView(tv);
        }
    }

    static final class ViewHolder {
        TextView name;
        ImageView context;
        LinearLayout additional;
    }
}
