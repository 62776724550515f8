/*
 * Shows the activity tracker as three parts: a three-column grid of activities, a sub-activities
 * panel that replaces the grid for a chosen parent, and a panel holding the single running timer.
 * It acts as the passive view of an ActivityTrackerPresenter. Lifecycle callbacks and every click
 * from the three adapters and the back button are forwarded to the presenter, which calls back
 * through the ActivityTrackerView methods. It also subscribes to DeviceEvent on the event bus so a
 * system time change redraws the timer. The adapters exist only after initActivitiesLists, so
 * every method that touches them needs that call to have run first.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.dialogs.DescriptionDialogFragment;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.DeviceEvent;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

import java.util.List;

public class ActivityTrackerFragment extends Fragment implements ActivityTrackerView,
        ActivityTrackerAdapter.ClickListener, View.OnClickListener, ActivityTimersAdapter.ClickListener,
        SubActivitiesAdapter.ClickListener, LanberixEventSubscriber {

    private static final Logger log = LoggerFactory.getLogger(ActivityTrackerFragment.class);

    RecyclerView activities;
    RecyclerView timers;
    RecyclerView subActivities;
    ActivityTrackerAdapter adapter;
    ActivityTimersAdapter timersAdapter;
    SubActivitiesAdapter subActivitiesAdapter;
    /**
     * Each fragment instance owns its own presenter, which also loads the icons drawn by all three
     * adapters.
     */
    ActivityTrackerPresenter presenter = new ActivityTrackerPresenterImpl();

    ImageView parentActivityIcon;
    TextView parentActivityTitle;
    View timersContainer;
    View subActivitiesContainer;

    PreviewHelper previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);
    DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
    ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
    LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_tracker_fragment, container, false);
        activities = v.findViewById(R.id.activities);
        subActivitiesContainer = v.findViewById(R.id.subActivitiesContainer);
        subActivities = v.findViewById(R.id.subActivities);
        v.findViewById(R.id.buttonBackToActivities).setOnClickListener(this);
        parentActivityIcon = v.findViewById(R.id.parentActivityIcon);
        parentActivityTitle = v.findViewById(R.id.parentActivityTitle);
        timersContainer = v.findViewById(R.id.timersContainer);
        timers = v.findViewById(R.id.timers);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Top-level activities are laid out three per row, while timers and sub-activities use
        // vertical lists.
        activities.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        timers.setLayoutManager(new LinearLayoutManager(getActivity()));
        subActivities.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Layout managers are set before the presenter is attached, so the lists are ready for any
        // adapter installed during this call.
        presenter.onViewCreated(this);
        // This subscription is undone in onDetach.
        eventBus.listenEvent(this, DeviceEvent.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        log.toTrace("Activity tracker resumed, notify timers adapter");
        // Rebinding recomputes each timer's elapsed time from its start, so a timer that ran while
        // the screen was away shows the right value.
        timersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops DeviceEvent callbacks once the fragment leaves its activity.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        presenter.onViewDetach();
    }

    @Override
    public void initActivitiesLists(String server) {
        // Each adapter gets the same presenter and uses this fragment as its click listener; the
        // server argument is not passed on.
        FragmentActivity c = getActivity();
        adapter = new ActivityTrackerAdapter(c, presenter);
        adapter.setClickListener(this);
        activities.setAdapter(adapter);

        timersAdapter = new ActivityTimersAdapter(c, presenter);
        timersAdapter.setClickListener(this);
        timers.setAdapter(timersAdapter);

        subActivitiesAdapter = new SubActivitiesAdapter(c, presenter);
        subActivitiesAdapter.setClickListener(this);
        subActivities.setAdapter(subActivitiesAdapter);
    }

    @Override
    public void showData(List<ActivityTrackerItem> activities) {
        // Replaces the whole grid contents rather than merging them.
        adapter.clear();
        adapter.addAll(activities);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showSubActivities(ActivityTrackerItem item) {
        // Hides the grid, then shows the panel only after its list has been refilled.
        activities.setVisibility(View.GONE);
        // The parent item is kept as a tag so refreshIcons can reload its icon later.
        parentActivityTitle.setTag(item);
        presenter.showPreview(parentActivityIcon, item);
        parentActivityTitle.setText(item.title);
        subActivitiesAdapter.clear();
        // item.subItems must be non-null here, since addAll of a null list throws.
        subActivitiesAdapter.addAll(item.subItems);
        subActivitiesAdapter.notifyDataSetChanged();
        subActivitiesContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showActivitiesContainer() {
        subActivitiesContainer.setVisibility(View.GONE);
        activities.setVisibility(View.VISIBLE);
    }

    @Override
    public void startTimer(ActivityTrackerItem activity) {
        log.toInfo(String.format("Start timer for %s", activity));
        // we can start only 1 timer at time
        timersAdapter.clear(); // delete prev item
        timersAdapter.add(activity);
        timersAdapter.notifyDataSetChanged();
        // Shows the timers panel, which stopTimer hides again once the list is empty.
        timersContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopTimer(ActivityTrackerItem activity) {
        // Posted to the UI thread so the presenter may call this from another thread; the fragment
        // must be attached, because getActivity() is used directly.
        getActivity().runOnUiThread(() -> {
            timersAdapter.remove(activity);
            if (timersAdapter.isEmpty()) {
                timersContainer.setVisibility(View.GONE);
            } else {
                timersAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void showAddDescriptionDialog(String entityTitle) {
        DescriptionDialogFragment f = new DescriptionDialogFragment(entityTitle);
        f.setSendNewDescriptionListener(new DescriptionDialogFragment.SendNewDescriptionListener() {
            @Override
            public void onNewDescriptionSend(String description) {
                // The started activity is read when the description is sent, not when the dialog
                // opened, so it is null if no timer is running by then.
                presenter.onNewDescriptionSend(getStartedActivity(), description);
            }
        });
        dialogProvider.show(f, "send_description");
    }

    @Override
    public void showConfirmDialog(String text, Runnable positiveListener) {
        // Only the positive button runs code here.
        SimpleDialogFragment f = DialogFragmentBuilderFactory.create()
                .setTitle(text)
                .makePositiveButton("Yes")
                .makeNegativeButton("No")
                .setOnButtonListener(new CustomViewDialogFragment.SimpleButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        positiveListener.run();
                    }
                })
                .build();
        // The tag embeds the question text, so confirm dialogs with different texts get different
        // tags.
        dialogProvider.show(f, String.format("confirm: %s", text));
    }

    @Override
    public ActivityTrackerItem getStartedActivity() {
        // startTimer keeps at most one item, so the first one is the running activity; null means
        // no activity is running.
        if (!timersAdapter.items.isEmpty()) {
            // only 1 started activity available
            return timersAdapter.items.get(0);
        }
        return null;
    }

    @Override
    public void showError(String errorMessage) {
        getActivity().runOnUiThread(() -> toastProvider.showError(errorMessage));
    }

    @Override
    public void refreshIcons() {
        FragmentActivity activity = getActivity();
        // Skips the refresh when the fragment is not attached to an activity.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The parent header icon is reloaded only while the sub-activities panel is
                // visible and a parent has been tagged.
                if (subActivitiesContainer.getVisibility() == View.VISIBLE) {
                    Object tag = parentActivityTitle.getTag();
                    if (tag != null) {
                        ActivityTrackerItem parentItem = (ActivityTrackerItem) tag;
                        presenter.showPreview(parentActivityIcon, parentItem);
                    }
                }
                // All three lists rebind so their rows request icons again through the presenter.
                subActivitiesAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
                timersAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onItemClick(ActivityTrackerItem item) {
        presenter.onItemClick(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBackToActivities:
                // Only the back button is registered with this listener.
                presenter.onBackToActivitiesClick();
                break;
        }
    }

    @Override
    public void onTimerClick(ActivityTrackerItem item) {
        presenter.onTimerClick(item);
    }

    @Override
    public void onStopClick(ActivityTrackerItem item) {
        presenter.onStopClick(item);
    }

    @Override
    public void onSubActivityItemClick(ActivityTrackerItem item) {
        // Sub-activity taps take the same presenter path as top-level taps.
        presenter.onItemClick(item);
    }

    public void setActivityDashboardEventsListener(ActivityDashboardEventsListener eventsListener) {
        presenter.setActivityDashboardEventsListener(eventsListener);
    }

    @Override
    public Class getSubscriberClass() {
        return ActivityTrackerFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent event) {
        // Uses an exact class match, so subclasses of DeviceEvent are ignored.
        if (event.getClass().equals(DeviceEvent.class)) {
            DeviceEvent deviceEvent = (DeviceEvent) event;
            if (deviceEvent.type == DeviceEvent.Type.TIME_CHANGED) {
                log.toTrace("Time was changed, notify activity tracker timers adapter");
                // Elapsed time depends on the device clock, so a clock change forces the timers to
                // be recomputed on rebind.
                timersAdapter.notifyDataSetChanged();
            }
        }
    }
}
