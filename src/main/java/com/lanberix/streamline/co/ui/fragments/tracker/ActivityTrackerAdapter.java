/*
 * Backs the grid of top-level activities. Each row asks the presenter to load the icon, sets the
 * title, and shows a sub-activities marker only when the item has a non-empty subItems list. A tap
 * anywhere on the row hands the item to the ClickListener.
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

public class ActivityTrackerAdapter extends RecyclerView.Adapter<ActivityTrackerAdapter.ViewHolder>{

    LayoutInflater inflater;
    ClickListener clickListener;
    List<ActivityTrackerItem> items;
    String server;
    ActivityTrackerPresenter presenter;

    ActivityTrackerAdapter(Context c, ActivityTrackerPresenter presenter) {
        this.inflater = LayoutInflater.from(c);
        this.server = server;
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
        ActivityTrackerItem task = getItem(position);
        presenter.showPreview(holder.icon, task);
        holder.title.setText(task.title);
        // Uses the same test as ActivityTrackerItem.withSubActivities, and is set on every bind so
        // a recycled row does not keep the marker state of a previous item.
        ViewUtils.setVisible(holder.iconSubActivities, task.subItems != null && !task.subItems.isEmpty());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    /**
     * Appends without notifying; the fragment clears the list first and calls notifyDataSetChanged
     * itself.
     */
    public void addAll(List<ActivityTrackerItem> values) {
        items.addAll(values);
    }

    public ActivityTrackerItem getItem(int position) {
        return items.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        ImageView iconSubActivities;
        TextView title;

        ViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            iconSubActivities = v.findViewById(R.id.iconSubActivities);
            title = v.findViewById(R.id.title);
            // The whole row view is the click target.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Ignores taps on rows no longer bound to a position, or past the end of a list that
            // changed before the adapter was notified.
            if (position == RecyclerView.NO_POSITION || position >= items.size()) return;
            if (clickListener != null) clickListener.onItemClick(getItem(position));
        }
    }

    /**
     * If no listener is set, row taps do nothing.
     */
    void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(ActivityTrackerItem item);
    }
}
