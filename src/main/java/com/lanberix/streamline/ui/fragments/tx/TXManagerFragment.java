/*
 * Screen that lists binary transmissions and downloads in an expandable list, with buttons to
 * pause, resume, stop and restart them and to show a details dialog. onViewCreated fills the
 * adapter, puts one shared state listener on every transmission and starts two self-reposting
 * handler loops. The first loop redraws the list at most once per 500 ms after a transmission
 * reports a change. The second asks the downloader every 1000 ms for today's downloads on each
 * available host, and ActualDownloadsListEvent replaces the adapter's download rows. onDestroyView
 * undoes the bus registration, the listeners and both loops.
 */
package com.lanberix.streamline.ui.fragments.tx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.MediaFileDescriptorProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.MediaFileDescriptorProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.domain.download.Download;
import com.lanberix.streamline.domain.download.DownloadStatus;
import com.lanberix.streamline.domain.download.Downloader;
import com.lanberix.streamline.events.ActualDownloadsListEvent;
import com.lanberix.streamline.events.BinaryTransmissionStartedEvent;
import com.lanberix.streamline.events.DownloadCompletedEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.ui.activity.MediaActivity;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.TableDialogFragment;
import com.lanberix.streamline.ui.fragments.TransmissionLoggerFragment;
import com.lanberix.streamline.utils.StringUtils;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gets bus events through onEvent and row button clicks from TXAdapter through the two
 * on...ItemClick methods.
 */
public class TXManagerFragment extends AboveFragment implements LanberixEventSubscriber
        , TXAdapter.TXItemClickListener {
    /**
     * Milliseconds between redraw checks of the transmission list; both loops also wait this long
     * before their first run.
     */
    private static final int MIN_TIME_BEFORE_UPDATE_TRANSMISSIONS = 500;
    /**
     * Milliseconds between repeated requests for the current download lists.
     */
    private static final int MIN_TIME_BEFORE_UPDATE_DOWNLOADS = 1000;

    @Dependency
    protected NavigationManager navigationManager;

    @Dependency(type = DialogProviderImpl.class)
    protected DialogProvider dialogProvider;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager transmissionManager;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    @Dependency(type = MediaFileDescriptorProviderImpl.class)
    protected MediaFileDescriptorProvider mediaFileDescriptorProvider;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    protected TXAdapter adapter;
    protected ExpandableListView listView;
    /**
     * Created together with the fragment, so it posts to the looper of the thread that built the
     * fragment. The same handler is passed to the adapter and drives both loops.
     */
    protected Handler handler = new Handler();
    protected Downloader downloader = DependencyInjector.getInstance(UseCaseProvider.class).getDownloader();
    protected WatchForTransmission transmissionListener = new WatchForTransmission();
    /**
     * Reposts itself after every pass and keeps running until onDestroyView removes it. Each pass
     * asks for the download list of every host that is available at that moment.
     */
    protected Runnable downloadsUpdater = new Runnable() {
        @Override
        public void run() {
            for (String host : serverProvider.getAllAvailableHosts()) {
                downloader.notifyWithTodayActualDownloads(host);
            }
            handler.postDelayed(this, MIN_TIME_BEFORE_UPDATE_DOWNLOADS);
        }
    };

    public TXManagerFragment(){
        super(TXManagerFragment.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.tx_manager_fragment, container, false);
        listView = ViewUtils.getExpandableListView(view, R.id.listView);
        // The adapter gets this fragment as its click listener and shares the fragment's handler.
        adapter = new TXAdapter(getActivity(), this, handler);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps at most one group expanded at a time.
        listView.setOnGroupExpandListener(new GroupExpandListener());
        // Rows are filled before listeners are attached and before the loops start, so the first
        // redraw has data to show.
        updateTransmissionsInList();
        observeTransmissionChanges();
        // Both loops run for the first time 500 ms after the view exists. After that, the
        // transmission loop runs every 500 ms and the downloads loop every 1000 ms.
        handler.postDelayed(transmissionListener, MIN_TIME_BEFORE_UPDATE_TRANSMISSIONS);
        handler.postDelayed(downloadsUpdater, MIN_TIME_BEFORE_UPDATE_TRANSMISSIONS);
        eventBus.listenEvent(this, BinaryTransmissionStartedEvent.class);
        eventBus.listenEvent(this, ActualDownloadsListEvent.class);
    }

    /**
     * Replaces the adapter's transmission rows with the network manager's current list. It does
     * not touch the download rows.
     */
    protected void updateTransmissionsInList() {
        adapter.updateTransmissions(transmissionManager.getBinaryTransmissions());
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.tx_manager;
    }

    @Override
    public boolean isMenuItemAvailable(MenuItem item) {
        int id = item.getItemId();
        // The transmission log entry is offered only in debug mode, and every other item is always
        // available.
        if (id == R.id.log_records) {
            return deviceManager.isDebugMode();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering first stops bus events from reaching the adapter after the view is gone.
        // Any exception is logged and not rethrown, and super.onDestroyView has already run.
        try {
            eventBus.unregister(this);
            // Removes the listener only from transmissions that are still in the manager's list.
            cancelTransmissionListener();
            // Drops any redraw that was flagged but not yet run.
            transmissionListener.needUpdate.set(false);
            handler.removeCallbacks(transmissionListener);
            handler.removeCallbacks(downloadsUpdater);
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Called again when a transmission starts, so that newly created transmissions also report to
     * the shared listener.
     */
    protected void observeTransmissionChanges() {
        for (BinaryTransmission transmission : transmissionManager.getBinaryTransmissions()) {
            transmission.setStateListener(transmissionListener);
        }
    }

    protected void cancelTransmissionListener() {
        for (BinaryTransmission transmission : transmissionManager.getBinaryTransmissions()) {
            transmission.removeStateListener(transmissionListener);
        }
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.tx_manager);
    }

    /**
     * Start all and stop all act on media transmissions first, then on the downloads of each
     * available host.
     */
    @Override
    public void onMenuItemSelected(MenuItem item) {
        int idButton = item.getItemId();
        switch (idButton) {
            case R.id.log_records: {
                NavigationPage txManagerPage = new NavigationPage.Builder().buildForClass(TransmissionLoggerFragment.class);
                navigationManager.navigateTo(txManagerPage);
                break;
            }
            case R.id.start_all: {
                transmissionManager.startAllMedia();
                for (String host : serverProvider.getAllAvailableHosts()) {
                    downloader.startAll(host);
                }
                break;
            }
            case R.id.stop_all: {
                transmissionManager.stopAllMedia();
                for (String host : serverProvider.getAllAvailableHosts()) {
                    downloader.stopAll(host);
                }
                break;
            }
        }
    }

    @Override
    public Class getSubscriberClass() {
        return TXManagerFragment.class;
    }

    /**
     * Events are matched by exact class, so a subclass of these events would fall through and be
     * ignored.
     */
    @Override
    public void onEvent(LanberixEvent event) {
        if(event.getClass().equals(DownloadCompletedEvent.class)) {
            updateTransmissionsInList();
        } else if (event.getClass().equals(ActualDownloadsListEvent.class)) {
            ActualDownloadsListEvent actualDownloadsListEvent = (ActualDownloadsListEvent) event;
            adapter.updateDownloads(actualDownloadsListEvent.downloads);
        } else if (event.getClass().equals(BinaryTransmissionStartedEvent.class)) {
            updateTransmissionsInList();
            observeTransmissionChanges();
        }
     }

    /**
     * buttonName is used only for the log line and stays empty when the state allows no action on
     * the clicked button. The list is refreshed after every click, including clicks that did
     * nothing.
     */
    @Override
    public void onTransmissionItemClick(View view, final BinaryTransmission transmission) {
        String buttonName = "";
        switch (view.getId()) {
            case R.id.btnDetails:
                showDetails(transmission);
                buttonName = "details";
                break;
            case R.id.btnFirst: {
                // The first button toggles: a PAUSED transmission is resumed through the manager,
                // and a RUNNING one is paused. Other states are ignored.
                switch (transmission.getState()) {
                    case PAUSED:
                        transmissionManager.executeBinaryTransmission(transmission);
                        buttonName = "resume";
                        break;
                    case RUNNING:
                        transmission.pause();
                        buttonName = "paused";
                        break;
                }
                break;
            }
            case R.id.btnSecond: {
                // The second button stops any active or queued transmission, and restarts one that
                // has ended in PROBLEM, FAILED or STOPPED.
                switch (transmission.getState()) {
                    case PAUSED:
                    case RUNNING:
                    case WAIT_FOR_TURN:
                        transmission.stop();
                        buttonName = "stop";
                        break;
                    case PROBLEM:
                    case FAILED:
                    case STOPPED: {
                        // Before a restart, the entry whose key is the localized "problem" label
                        // is removed from the description map, so the details dialog no longer
                        // lists it. The null check covers transmissions that have no description.
                        Map<String, String> description = transmission.getDescription();
                        if (description != null) {
                            description.remove(l10n.getStringFor(R.string.problem));
                        }
                        transmissionManager.executeBinaryTransmission(transmission, true);
                        buttonName = "start";
                        break;
                    }
                }
                break;
            }
        }
        log.toInfo(String.format("Click to tx button: '%s' for transmission file: '%s'", buttonName, transmission.getFileName()));
        updateTransmissionsInList();
    }

    /**
     * The table lists the transmission's description entries. The eye button is added only when
     * isFileViewAvailable allows it, and the dialog tag includes the transmission id.
     */
    private void showDetails(final BinaryTransmission transmission) {
        TableDialogFragment.Builder builder = new TableDialogFragment.Builder()
                .setTitle("Details")
                .addAll(transmission.getDescription())
                .makePositiveButton(l10n.getStringFor(R.string.ok));
        if (isFileViewAvailable(transmission)) {
            final CustomViewDialogFragment.OnButtonListener onButtonListener = new CustomViewDialogFragment.OnButtonListener() {
                @Override
                public void onPositiveClick() {
                    // Stub
                }

                @Override
                public void onNegativeClick() {
                    log.toInfo("'Show file' btn clicked");
                    String fileName = transmission.getFileName();
                    // Photo, audio and video files open in MediaActivity, and any other file type
                    // is handed to another app through FileHelper.
                    boolean isPhoto = FileHelper.isPhoto(fileName);
                    boolean isAudio = FileHelper.isAudio(fileName);
                    boolean isVideo = FileHelper.isVideo(fileName);
                    if (isPhoto || isAudio || isVideo) {
                        showMediaFile(transmission);
                    } else {
                        FileHelper fileHelper = DependencyInjector.getInstance(FileHelper.class);
                        fileHelper.showFileInOtherApp(getActivity(), storageManager.getFile(fileName));
                    }
                }

                @Override
                public void onClearClick() {
                    // Stub
                }
            };
            builder.makeNegativeButton(R.drawable.ic_eye);
            builder.setOnButtonListener(onButtonListener);
        }
        dialogProvider.show(builder.build(), "details_tx_" + transmission.getID());
    }

    /**
     * True only for uploads whose file still exists in storage, so other transmission types never
     * get the eye button.
     */
    private boolean isFileViewAvailable (BinaryTransmission transmission) {
        String fileName = transmission.getFileName();
        if (transmission.getType() == Transmission.Type.UPLOAD) {
            return storageManager.isFileExist(fileName);
        } else {
            return false;
        }
    }

    /**
     * Launches from the MainActivity instance held by the injector rather than from the fragment's
     * own activity, and opens the file read-only because setEditable is false.
     */
    void showMediaFile(BinaryTransmission transmission) {
        FlexMediaType mediaType = FlexMedia.getTypeByName(transmission.getFileName());
        Activity activity = DependencyInjector.getInstance(MainActivity.class);
        Intent mediaIntent = new MediaActivity.IntentBuilder(activity, mediaType)
                .addSource(mediaFileDescriptorProvider.getMediaFileDescriptor(transmission.getFileName()))
                .setEditable(false).build();
        activity.startActivity(mediaIntent);
    }

    /**
     * Only the details button and the second button act on a download. The download's status is
     * compared by its exact class.
     */
    @Override
    public void onDownloadItemClick(View view, final Download download) {
        String buttonName = "";
        switch (view.getId()) {
            case R.id.btnDetails:
                showDetails(download);
                buttonName = "details";
                break;
            case R.id.btnSecond: {
                // Failed or Stopped resumes the download by id, and WaitingForEnqueue stops it.
                // For any other status nothing happens and buttonName stays empty.
                Class statusClass = download.getStatus().getClass();
                if (DownloadStatus.Failed.class.equals(statusClass) || DownloadStatus.Stopped.class.equals(statusClass)) {
                    buttonName = "resume";
                    downloader.start(download.getId());
                } else if (DownloadStatus.WaitingForEnqueue.class.equals(statusClass)) {
                    buttonName = "stop";
                    downloader.stop(download.getId());
                }

            }  break;
        }
        // The download is written to the log through its string form.
        log.toInfo((String.format("TX button click: '%s' for download: '%s'", buttonName, download)));
        // Only transmission rows are rebuilt here. Download rows change when the next
        // ActualDownloadsListEvent arrives, which is within about a second while the loop runs.
        updateTransmissionsInList();
    }

    private void showDetails(final Download download) {
        // Holds at most two rows: the download's description and, for the Failed status only, the
        // failure reason.
        Map<String, String> desc = new HashMap<>(2);
        desc.put("Download", download.getDescription());
        if  (download.getStatus().getClass() == DownloadStatus.Failed.class) {
            desc.put("Failed", ((DownloadStatus.Failed) download.getStatus()).getReason());
        }
        TableDialogFragment.Builder builder = new TableDialogFragment.Builder()
                .setTitle("Details")
                .addAll(desc)
                .makePositiveButton(l10n.getStringFor(R.string.ok));
        if (isFileViewAvailable(download)) {
            final CustomViewDialogFragment.OnButtonListener onButtonListener = new CustomViewDialogFragment.OnButtonListener() {
                @Override
                public void onPositiveClick() {
                    // Stub
                }

                @Override
                public void onNegativeClick() {
                    log.toInfo("'Show file' btn clicked");
                    // The file name is the last segment of the download URL, and the same name is
                    // used for the existence check and for the storage lookup.
                    String fileName = StringUtils.getFileNameFromPath(download.getUrl());
                    boolean isPhoto = FileHelper.isPhoto(fileName);
                    boolean isAudio = FileHelper.isAudio(fileName);
                    boolean isVideo = FileHelper.isVideo(fileName);
                    if (isPhoto || isAudio || isVideo) {
                        showMediaFile(download);
                    } else {
                        FileHelper fileHelper = DependencyInjector.getInstance(FileHelper.class);
                        fileHelper.showFileInOtherApp(getActivity(), storageManager.getFile(fileName));
                    }
                }

                @Override
                public void onClearClick() {
                    // Stub
                }
            };
            builder.makeNegativeButton(R.drawable.ic_eye);
            builder.setOnButtonListener(onButtonListener);
        }
        // A different prefix from the transmission dialog keeps the tags apart when ids match: id
        // 5 gives details_tx_5 for a transmission and details_tx_download5 for a download.
        dialogProvider.show(builder.build(), "details_tx_download" + download.getId());
    }

    /**
     * Any download qualifies as soon as a file named after the last part of its URL exists in
     * storage, whatever its status.
     */
    private boolean isFileViewAvailable (Download download) {
        String fileName = StringUtils.getFileNameFromPath(download.getUrl());
        return storageManager.isFileExist(fileName);
    }

    void showMediaFile(Download download) {
        String fileName = StringUtils.getFileNameFromPath(download.getUrl());
        FlexMediaType mediaType = FlexMedia.getTypeByName(fileName);
        Activity activity = DependencyInjector.getInstance(MainActivity.class);
        Intent mediaIntent = new MediaActivity.IntentBuilder(activity, mediaType)
                .addSource(mediaFileDescriptorProvider.getMediaFileDescriptor(fileName))
                .setEditable(false).build();
        activity.startActivity(mediaIntent);
    }

    /**
     * Shared listener for all transmissions and also the redraw loop. Callbacks only mark the list
     * as changed, and run() redraws at most once per 500 ms, so many progress updates produce a
     * single notifyDataSetChanged.
     */
    final class WatchForTransmission implements Transmission.TransmissionStateListener, Runnable {
        protected AtomicBoolean needUpdate = new AtomicBoolean();

        @Override
        public void stateChanged(Transmission.State newState) {
            // A transmission that starts running triggers a re-sort, and one that reaches PROBLEM
            // or FAILED triggers a description refresh. Every state change marks the list for a
            // redraw.
            if (newState == Transmission.State.RUNNING) {
                adapter.scheduleSort();
            } else if (newState == Transmission.State.PROBLEM || newState == Transmission.State.FAILED) {
                adapter.scheduleUpdateTransmissionsDescriptions();
            }
            needUpdate.set(true);
        }

        @Override
        public void percentCompletedChanged(int percentCompleted) {
            needUpdate.set(true);
        }

        /**
         * Every instance reports hash 1. equals is not overridden, so equality stays
         * identity-based.
         */
        @Override
        public int hashCode() {
            return 1;
        }

        @Override
        public void run() {
            // getAndSet reads and clears the flag in one step, so a change flagged between the
            // read and the clear is not lost. For example, thirty progress callbacks within one
            // interval lead to one redraw.
            if (needUpdate.getAndSet(false)) {
                adapter.notifyDataSetChanged();
            }
            // Reposts on every pass, even when nothing changed, until onDestroyView removes it.
            handler.postDelayed(this, MIN_TIME_BEFORE_UPDATE_TRANSMISSIONS);
        }
    }

    /**
     * Gives the list accordion behavior. After group 2 is expanded, expanding group 5 collapses
     * group 2 and records 5, and expanding group 5 again collapses nothing.
     */
    class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {

        /**
         * -1 means no group has been expanded yet.
         */
        int lastExpandedPosition = -1;

        @Override
        public void onGroupExpand(int groupPosition) {
            if (lastExpandedPosition != -1
                    && groupPosition != lastExpandedPosition) {
                listView.collapseGroup(lastExpandedPosition);
            }
            lastExpandedPosition = groupPosition;
        }
    }
}
