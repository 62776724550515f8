/*
 * Shows the user's activity dashboard notifications in a swipeable list, loading them from the
 * local database on a background task. The task drops opened items older than 24 hours, sorts the
 * rest by time and queues downloads for icons that are not yet stored. A left swipe removes an
 * item from the list at once but deletes it through the provider only when the undo snackbar is
 * dismissed without its action. Event-bus messages either reload the list or rebind rows, and
 * every change to the list's contents is reported to the EventsListener so a host can refresh its
 * unread count.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProvider;
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.utils.COAttachmentHelper;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.download.DownloadRequest;
import com.lanberix.streamline.events.CONotificationsNotifiedEvent;
import com.lanberix.streamline.events.DownloadCompletedEvent;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationsFragment extends Fragment implements LanberixEventSubscriber {

    private static final Logger log = LoggerFactory.getLogger(NotificationsFragment.class);

    /**
     * These collaborators are fetched from the injector when the fragment object is constructed,
     * so they exist before any view is created.
     */
    StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
    DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    ActivityDashboardNotificationProvider activityDashboardNotificationProvider = DependencyInjector.getInstance(ActivityDashboardNotificationProviderImpl.class);
    NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
    MultiServerProvider serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    DBManager dbManager = DependencyInjector.getInstance(DBManagerImpl.class);
    ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
    LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);

    CoordinatorLayout coordinatorLayout;
    RecyclerView recyclerView;
    NotificationsAdapter adapter;
    View placeholder;
    View progress;

    /**
     * onCompleted, onSwiped and the undo click call this listener without a null check, so it has
     * to be set before the first load finishes or the first swipe.
     */
    EventsListener eventsListener;

    public void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifications_fragment, container, false);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        recyclerView = view.findViewById(R.id.list);
        progress = view.findViewById(R.id.progress);
        placeholder = view.findViewById(R.id.placeholder);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter, swipe helper and load must be set up here, after onCreateView has assigned
        // recyclerView, progress and placeholder.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new NotificationsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The initial load reads only the local database; passing true would first ask the
        // instance provider to fetch notifications from the server.
        new LoadNotificationsTask(false).execute();

        // Registration here is paired with unregister in onDetach, so events reach the fragment
        // only while it is attached.
        eventBus.listenEvent(this, CONotificationsNotifiedEvent.class);
        eventBus.listenEvent(this, DownloadCompletedEvent.class);
    }

    /**
     * Exactly one of progress, placeholder and list is visible after this or showPlaceHolder runs.
     */
    private void showNotificationsList() {
        progress.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showPlaceHolder() {
        progress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        placeholder.setVisibility(View.VISIBLE);
    }

    private void onItemClick(ActivityDashboardNotification item) {

        // Targets other than FORM and VIEW navigate nowhere but still reach openItemAsync below.
        switch (item.target) {
            case FORM:
                CONavigationHelper.navigateToForm(item.server, item.coId, item.ciId);
                break;
            case VIEW:
                CONavigationHelper.navigateToView(item.server, item.coId, item.viewId);
                break;
        }
        // This call comes after navigation and is asynchronous, so the row's opened styling
        // changes only after a later reload.
        activityDashboardNotificationProvider.openItemAsync(item);
    }

    /**
     * Counts items not yet opened in what the adapter currently holds, so swiped-away rows stop
     * counting at once and undone ones count again; before onViewCreated it returns 0.
     */
    public int getNewNotificationsCount() {
        int count = 0;
        if (adapter != null && adapter.notifications != null) {
            for (ActivityDashboardNotification item : adapter.notifications) {
                if (!item.opened) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public Class getSubscriberClass() {
        return NotificationsFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent event) {
        // A notifications event triggers a full reload from the database; any other subscribed
        // event, such as a finished download, only rebinds the rows so an icon now on disk is
        // shown.
        if (event.getClass().equals(CONotificationsNotifiedEvent.class)) {
            new LoadNotificationsTask(false).execute();
        } else if (isAdded()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Keeps its own list of notifications, which the swipe, undo and load code edit directly
     * before asking for a redraw.
     */
    private class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

        LayoutInflater inflater;
        List<ActivityDashboardNotification> notifications;
        PreviewHelper previewHelper;
        int evenRowColor;
        int oddRowColor;
        int textColorNew;
        int textColorOpened;
        int textColorNewDate;
        int textColorOpenedDate;

        public NotificationsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            notifications = new ArrayList<>();
            previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);

            // Rows alternate between a light grey and white background; text in opened rows is
            // drawn in greys.
            evenRowColor = Color.parseColor("#F5F6F7");
            oddRowColor = Color.WHITE;
            textColorNew = Color.BLACK;
            textColorOpened = Color.parseColor("#929292");
            textColorNewDate = Color.parseColor("#4a4a4a");
            textColorOpenedDate = Color.parseColor("#888888");
        }

        @NonNull
        @Override
        public NotificationsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.notifications_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationsAdapter.ViewHolder holder, int position) {
            // Opened items get grey text and a 30% transparent icon, unread ones full-strength
            // colours.
            ActivityDashboardNotification item = notifications.get(position);
            holder.message.setTextColor(item.opened ? textColorOpened : textColorNew);
            holder.date.setTextColor(item.opened ? textColorOpenedDate : textColorNewDate);

            holder.message.setText(item.message);
            // The age is measured from the device's real current date, so an item with time 90,000
            // ms before now gets 90,000 passed to the converter.
            long passedTime = deviceManager.getCurrentRealDate().getTime()-item.time;
            holder.date.setText("(received "+ Converter.toReadablePassedPeriod(passedTime)+")");

            String iconFileName = StringUtils.getFileNameFromPath(item.icon);
            // The icon is shown only if its file name is non-empty and the file is already stored;
            // otherwise the image is cleared so a recycled row does not keep an earlier icon.
            if (!TextUtils.isEmpty(iconFileName) && storageManager.fileExists(iconFileName, StorageManager.FileType.ORIGINAL)){
                previewHelper.showPreview(item.server, holder.icon, storageManager.getFile(iconFileName, StorageManager.FileType.ORIGINAL));
            } else {
                holder.icon.setImageDrawable(null);
            }

            // Position 0 gets the even colour, 1 white, 2 the even colour again, and so on.
            holder.root.setBackgroundColor(position % 2 == 0 ? evenRowColor : oddRowColor);
            holder.icon.setAlpha(item.opened ? 0.3f : 1f);
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        /**
         * The whole list is redrawn rather than only the removed row, so the zebra colours shift
         * correctly after removal.
         */
        public void removeAt(int position) {
            notifications.remove(position);
            notifyDataSetChanged();
        }

        /**
         * These mutators do not notify the RecyclerView; callers must call notifyDataSetChanged
         * afterwards.
         */
        public void add(ActivityDashboardNotification item) {
            notifications.add(item);
        }

        public void clear() {
            notifications.clear();
        }

        public void addAll(List<ActivityDashboardNotification> items) {
            notifications.addAll(items);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            View root;
            TextView message;
            ImageView icon;
            TextView date;

            public ViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                message = itemView.findViewById(R.id.message);
                icon = itemView.findViewById(R.id.icon);
                date = itemView.findViewById(R.id.date);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION is returned while the row is being removed or rebound, and
                        // such clicks are ignored to avoid indexing a stale position.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            onItemClick(notifications.get(position));
                        }
                    }
                });
            }
        }
    }

    private class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

        Drawable deleteIcon;
        int intrinsicWidth;
        int intrinsicHeight;

        public SwipeToDeleteCallback() {
            // No drag directions are enabled and only a left swipe is handled, so onMove always
            // refuses reordering.
            super(0, ItemTouchHelper.LEFT);
            // The icon and its size are loaded once when the callback is built, which needs the
            // fragment to have an activity at that time.
            deleteIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_delete_white_24dp);
            intrinsicWidth = deleteIcon.getIntrinsicWidth();
            intrinsicHeight = deleteIcon.getIntrinsicHeight();
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // The item is read before removeAt shifts the list, and kept final so the undo
            // listener and dismiss callback still refer to it afterwards.
            int position = viewHolder.getAdapterPosition();
            final ActivityDashboardNotification item = adapter.notifications.get(position);
            adapter.removeAt(position);
            // setDuration(5000) overrides the indefinite length, so the snackbar stays for five
            // seconds unless dismissed earlier.
            Snackbar snackbar =
                    Snackbar.make(coordinatorLayout, R.string.deleted, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.undo, new UndoDeleteListener(item))
                            .setDuration(5000);
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);
                    // the notification is deleted for good unless the undo action was used
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        // Any dismissal other than tapping undo, including timeout, swipe or a
                        // newer snackbar, deletes the item through the provider.
                        activityDashboardNotificationProvider.delete(item);
                    }
                }
            });
            snackbar.show();
            // The row is already gone from the adapter, so the count listener sees the lowered
            // unread count before the deletion is final.
            eventsListener.onNotificationsCountChanged();
        }
    }

    private class UndoDeleteListener implements View.OnClickListener {
        ActivityDashboardNotification notification;

        public UndoDeleteListener(ActivityDashboardNotification notification) {
            this.notification = notification;
        }

        @Override
        public void onClick(View v) {
            // The item is appended and the list re-sorted with the same comparator the load uses,
            // so it returns to its place by time.
            adapter.notifications.add(notification);
            Collections.sort(adapter.notifications, COComparators.notificationsByTime());
            adapter.notifyDataSetChanged();
            eventsListener.onNotificationsCountChanged();
        }
    }


    private class LoadNotificationsTask extends ProgressTaskDialog {

        /**
         * Filled on the background thread by doInBackground and read by onCompleted.
         */
        List<ActivityDashboardNotification> items;
        private boolean forceSyncFromServer;

        public LoadNotificationsTask(boolean forceSyncFromServer) {
            this.forceSyncFromServer = forceSyncFromServer;
            doNotUseDialog();
        }

        @Override
        protected void doInBackground() throws StatusException {
            // The server is read on every run, so a change of default host takes effect on the
            // next reload.
            String server = serverProvider.getDefaultHost();

            if (forceSyncFromServer) {
                instanceProvider.getNotificationsFromServer(server);
            }

            try {
                items = dbManager.getDao(ActivityDashboardNotification.class).queryForAll();
                final long now = deviceManager.getCurrentRealDate().getTime();
                // keep unread notifications and those opened within the last 24 hours
                CollectionUtils.filter(items, new Predicate<ActivityDashboardNotification>() {
                    @Override
                    public boolean evaluate(ActivityDashboardNotification object) {
                        // Unopened items are always kept; an opened one is kept only while under
                        // 24 hours old, so one received 30 hours ago is dropped.
                        return !object.opened || now-object.time < TimeUnit.HOURS.toMillis(24);
                    }
                });
                Collections.sort(items, COComparators.notificationsByTime());

                // enqueue downloads for icons that are not stored locally yet
                for (ActivityDashboardNotification item : items) {
                    String iconUrl = item.icon;
                    String fileName = StringUtils.getFileNameFromPath(iconUrl);
                    // An icon with no file name is skipped, and one already stored is not
                    // downloaded again.
                    if (!TextUtils.isEmpty(fileName) && !storageManager.fileExists(fileName, StorageManager.FileType.ORIGINAL)) {
                        String relativeUrl = COAttachmentHelper.makeRelativeUrlToFile(iconUrl);
                        // The icon link is rebuilt against the notification's own server rather
                        // than used as stored.
                        String link = NetworkHelper.makeUrl(item.server, relativeUrl);
                        // Each item's own server is passed with the request; a finished download
                        // raises the event that rebinds rows in onEvent.
                        DependencyInjector.getInstance(UseCaseProvider.class).getDownloader().enqueue(new DownloadRequest(item.server, link, fileName, "Streamline notification icon", storageManager.getFile(fileName, StorageManager.FileType.ORIGINAL), false, true));
                    }
                }

            } catch (SQLException e) {
                log.toError(e);
                // Items are set to empty before the StatusException is raised, so no partial
                // result is left behind.
                items = Collections.emptyList();
                throw new StatusException("Problem with DB");
            }
        }

        @Override
        public void onCompleted() {
            // An empty or null result empties the adapter, swaps in the placeholder and tells the
            // count listener.
            if (items == null || items.isEmpty()) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                showPlaceHolder();
                eventsListener.onNotificationsCountChanged();
            } else {
                adapter.clear();
                adapter.addAll(items);
                adapter.notifyDataSetChanged();
                showNotificationsList();
                eventsListener.onNotificationsCountChanged();
            }
        }

        @Override
        public void onInterrupted(StatusException exception) {
            // On failure a list that is already on screen is kept; the placeholder replaces it
            // only if nothing is loaded.
            if (adapter.notifications.isEmpty()) {
                showPlaceHolder();
            }
            // The error text comes from the StatusException, which is "Problem with DB" when the
            // query fails.
            toastProvider.showError(exception.getMessage());
        }

    }

    /**
     * Implemented by whatever hosts the fragment to hear that the set of shown notifications
     * changed, after loads, swipes and undos.
     */
    public interface EventsListener {
        void onNotificationsCountChanged();
    }
}
