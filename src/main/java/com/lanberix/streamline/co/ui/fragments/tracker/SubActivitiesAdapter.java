/*
 * Shows ActivityTrackerItem rows, each with an icon drawn by the presenter, the title, and a
 * marker that appears only when the item has sub-items. The list is changed only through clear and
 * addAll, which do not notify the RecyclerView, so the caller has to notify it after changing the
 * data. Taps go from each ViewHolder to the ClickListener set on the adapter, with the item looked
 * up by adapter position.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the sub-activities of one parent activity. A tap on a row is reported as
 * onSubActivityItemClick.
 */
public class SubActivitiesAdapter extends RecyclerView.Adapter<SubActivitiesAdapter.ViewHolder> {

    LayoutInflater inflater;
    ClickListener clickListener;
    /**
     * Owned by the adapter; addAll appends references from the given list rather than keeping that
     * list.
     */
    List<ActivityTrackerItem> items;
    ActivityTrackerPresenter presenter;

    SubActivitiesAdapter(Context c, ActivityTrackerPresenter presenter) {
        this.inflater = LayoutInflater.from(c);
        items = new ArrayList<>();
        this.presenter = presenter;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_tracker_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ActivityTrackerItem item = getItem(position);
        presenter.showPreview(holder.icon, item);
        holder.title.setText(item.title);
        // The marker is hidden both when subItems is null and when it is empty.
        ViewUtils.setVisible(holder.iconSubActivities, item.subItems != null && !item.subItems.isEmpty());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public void addAll(List<ActivityTrackerItem> values) {
        items.addAll(values);
    }

    public ActivityTrackerItem getItem(int position) {
        return items.get(position);
    }

    /**
     * An inner, non-static class, so onClick can read the adapter's items and clickListener at the
     * moment of the tap.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        ImageView iconSubActivities;
        TextView title;

        ViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            iconSubActivities = v.findViewById(R.id.iconSubActivities);
            title = v.findViewById(R.id.title);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition is NO_POSITION while the holder is removed or a layout is
            // pending; the size check also drops a tap that lands after clear emptied the list but
            // before the view was refreshed.
            if (position == RecyclerView.NO_POSITION || position >= items.size()) return;
            // With no listener set, taps are ignored.
            if (clickListener != null) clickListener.onSubActivityItemClick(getItem(position));
        }
    }

    void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onSubActivityItemClick(ActivityTrackerItem item);
    }
}
