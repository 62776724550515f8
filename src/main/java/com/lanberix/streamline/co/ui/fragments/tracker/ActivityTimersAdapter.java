/*
 * Backs the list of running activity timers. Items live in a plain list that callers change
 * through clear, add, addAll and remove, and then notify the adapter themselves. Each bound row
 * asks the presenter to load the icon, sets the title and starts its TimerView from the time
 * elapsed since the item's start. Taps on the stop button and on the timer area go to a
 * ClickListener with the row's item.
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

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.ui.widget.TimerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityTimersAdapter extends RecyclerView.Adapter<ActivityTimersAdapter.ViewHolder>{

    LayoutInflater inflater;
    ClickListener clickListener;
    List<ActivityTrackerItem> items;
    String server;
    ActivityTrackerPresenter presenter;
    DeviceManager deviceManager;

    ActivityTimersAdapter(Context c, ActivityTrackerPresenter presenter) {
        this.inflater = LayoutInflater.from(c);
        this.server = server;
        items = new ArrayList<>();
        this.presenter = presenter;
        // Supplies the current real date used to compute elapsed time at bind time.
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_timer_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ActivityTrackerItem item = getItem(position);
        presenter.showPreview(holder.icon, item);
        holder.title.setText(item.title);
        // Items without a start time get no timer started.
        if (item.startTime != null) {
            // Elapsed time is recomputed on every bind, so notifying the adapter resyncs the
            // display. For example, a start of 10:00:00 and a current time of 10:02:05 give 125000
            // ms, which becomes 125 seconds.
            long durationMillis = deviceManager.getCurrentRealDate().getTime() - item.startTime.getTime();
            holder.timer.startTimer((int) TimeUnit.MILLISECONDS.toSeconds(durationMillis));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public void add(ActivityTrackerItem value) {
        items.add(value);
    }

    public void addAll(List<ActivityTrackerItem> values) {
        items.addAll(values);
    }

    public ActivityTrackerItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Relies on ActivityTrackerItem.equals, so any item with the same id is removed.
     */
    public void remove(ActivityTrackerItem value) {
        items.remove(value);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title;
        TimerView timer;

        ViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            title = v.findViewById(R.id.title);
            timer = v.findViewById(R.id.timer);
            // Both the stop button and the timer container route to this holder's onClick, which
            // tells them apart by view id.
            v.findViewById(R.id.buttonStop).setOnClickListener(this);
            v.findViewById(R.id.timerContainer).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // Skips clicks while the holder has no adapter position, or while the list has shrunk
            // below that position without the adapter being told yet.
            if (position == RecyclerView.NO_POSITION || position >= items.size()) return;
            switch (view.getId()) {
                case R.id.buttonStop:
                    if (clickListener != null) clickListener.onStopClick(getItem(position));
                    break;
                case R.id.timerContainer:
                    if (clickListener != null) clickListener.onTimerClick(getItem(position));
                    break;
            }
        }
    }

    /**
     * Without a listener, clicks are ignored.
     */
    void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onStopClick(ActivityTrackerItem item);
        void onTimerClick(ActivityTrackerItem item);
    }
}
