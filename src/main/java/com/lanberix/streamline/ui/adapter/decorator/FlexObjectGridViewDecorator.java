package com.lanberix.streamline.ui.adapter.decorator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.ui.adapter.viewholder.CheckListItemViewHolder;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is decorator for grid view of template child items.
 * <p/>
 * Currently shows only objects of type {@see FlexType#SET}.
 * <p/>
 */
public class FlexObjectGridViewDecorator extends ArrayAdapter<FlexFolder> {

    /**
     * Bound to each row only when the row is first inflated, so it must be set before the grid
     * first asks for views. Recycled rows keep the listener they were created with.
     */
    protected View.OnClickListener itemClickListener;

    /**
     * Creates this adapter with the folders found in the incoming collection.
     * <p/>
     * This is copy of incoming collection.
     *
     * @param context   Android context
     * @param childList collection of child concrete templates.
     */
    public FlexObjectGridViewDecorator(Context context, List<FlexBase> childList) {
        super(context, 0, filter(childList));
    }

    /**
     * This makes copy of incoming collection and include only {@see FlexFolder}
     *
     * @param collection initial set of flex objects.
     * @return list of filtered items
     */
    public static List<FlexFolder> filter(List<FlexBase> collection) {
        // Null or empty input gives an immutable empty list, so calling add or remove on this
        // adapter then throws UnsupportedOperationException.
        if (collection == null || collection.isEmpty()) {
            return Collections.emptyList();
        }
        // The adapter gets a new list, so later changes to the caller's list do not reach the
        // grid.
        List<FlexFolder> result = new ArrayList<>(collection.size());
        for (FlexBase o : collection) {
            // pick only folders
            if (o.getType() == FlexType.SET) {
                // Relies on every SET-typed object being a FlexFolder; any other class throws
                // ClassCastException. Source order is kept.
                result.add((FlexFolder) o);
            }
        }
        return result;
    }

    /**
     * Sets on item click listener.
     *
     * @param itemClickListener instance of click listener.
     */
    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FlexBase child = getItem(position);
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.flex_object_grid_item, null, false);

            CheckListItemViewHolder viewHolder = new CheckListItemViewHolder();
            viewHolder.title = ViewUtils.getTextView(rowView, R.id.title);

            rowView.setTag(viewHolder);
            rowView.setOnClickListener(itemClickListener);
        }

        CheckListItemViewHolder holder = (CheckListItemViewHolder) rowView.getTag();
        holder.title.setText(child.getName());

        return rowView;
    }
}
