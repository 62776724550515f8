/*
 * Shows dialog fragments one at a time from a queue whose head is the dialog on screen, and drives
 * plugin dialogs whose visibility follows a condition. Normal requests are appended to the queue;
 * priority ones go directly behind the head. The head is attached on the UI thread through the
 * injected FragmentManager, and a dismissal shows the next head. Plugins are installed by
 * resetConfiguration and re-checked on subscribed events and on dialog focus. A static monitor
 * guards the queue.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.DeviceEvent;
import com.lanberix.streamline.events.DeviceLocationChangedEvent;
import com.lanberix.streamline.events.SessionExpiredEvent;
import com.lanberix.streamline.events.ShowScreenEvent;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.GPSLockDialog;
import com.lanberix.streamline.ui.dialog.SessionExpiredDialog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

@Global
public class DialogProviderImpl implements DialogProvider, BaseDialogFragment.OnDialogFocusChanged,
        BaseDialogFragment.DismissListener, LanberixEventSubscriber {

    /**
     * The two force-on keys default to true, so a missing entry still installs the GPS lock
     * plugin.
     */
    public static final String KEY_GPS_FORCE_ON = "gps_force_on";
    public static final String KEY_AGPS_FORCE_ON = "agps_force_on";
    public static final String KEY_FORBID_FAKE_GPS = "forbid_fake_gps";
    final Logger           log;
    protected @Dependency Context context;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;
    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;
    /**
     * Index 0 is the dialog shown or being shown. Membership is decided by tag through
     * QueueItem.equals.
     */
    protected LinkedList<QueueItem>       queue;
    protected LinkedList<DialogPlugin>    plugins;
    /**
     * Static, so one lock is shared by all instances. Being reentrant, it lets show and hide run
     * from code that already holds it.
     */
    protected static final Object         monitor = new Object();
    /**
     * Kept so location events can pass the mock-location flag to it. Stays null unless
     * resetConfiguration installed it.
     */
    private                GPSLockDialog gpsLockDialog;

    public DialogProviderImpl() {
        this.log = LoggerFactory.getLogger(DialogProviderImpl.class);
        this.queue = new LinkedList<>();
        this.plugins = new LinkedList<>();
    }

    /**
     * Appends at the tail unless an entry with the same tag is already queued.
     */
    public void show(BaseDialogFragment dialog, String tag) {
        this.show(dialog, tag, false);
    }

    /**
     * With isChangable the dialog goes to index 1 so it is shown next without interrupting the
     * head. Example: [A, B, C] plus priority D gives [A, D, B, C]; passing C's tag instead moves
     * it from index 2 to 1, giving [A, C, B]. Entries already at index 0 or 1 stay put.
     */
    public void show(BaseDialogFragment dialog, String tag, boolean isChangable) {
        log.toDebug(String.format("Start add new dialog to queue, with priority: %s", isChangable));

        synchronized (monitor) {
            QueueItem dialogItem = new QueueItem(dialog, tag);

            if (isChangable) {
                if (queue.isEmpty()) {
                    log.toTrace("queue is empty, so add dialog as first element");
                    queue.add(dialogItem);

                } else if (!queue.contains(dialogItem)) {
                    log.toTrace("queue doesn't contain dialog, so add it to 2-nd position");
                    queue.add(1, dialogItem);

                } else if (queue.indexOf(dialogItem) > 1) {
                    log.toTrace("queue contains dialog, move it to 2-nd position");
                    queue.remove(dialogItem);
                    queue.add(1, dialogItem);

                } else {
                    log.toTrace("queue already contains dialog");
                }

            } else {

                if (!queue.contains(dialogItem)) {
                    queue.add(dialogItem);
                }

            }

            log.toTrace(String.format("Dialog added, queue size is: %d", queue.size()));

            // Only a newly non-empty queue shows at once; otherwise the dialog waits for onDismiss
            // of those ahead of it.
            if (queue.size() == 1 && !queue.get(0).dialog.isAdded()) {
                showHeadDialog();
            }

        }
    }

    /**
     * Hides only the first entry with this tag; an unknown tag does nothing.
     */
    public void hide(String tag) {
        synchronized (monitor) {
            log.toDebug(String.format("Look for dialog with tag '%s' to hide", tag));

            for (QueueItem dialogItem : queue) {
                if (!dialogItem.tag.equals(tag)) {
                    continue;
                }
                // hide removes the item from the list, so breaking at once keeps the for-each
                // iterator from advancing over a modified list.
                hide(dialogItem);
                break;
            }

        }
    }


    @Override
    public void hide(BaseDialogFragment dialogFragment) {
        synchronized (monitor) {
            log.toDebug(String.format("Look for dialog to hide: %s", dialogFragment));

            for (QueueItem dialogItem : queue) {
                if (!dialogItem.dialog.equals(dialogFragment)) {
                    continue;
                }
                hide(dialogItem);
                break;
            }

        }
    }

    /**
     * Keeps only the SessionExpiredEvent subscription, so an expired session can still raise its
     * dialog. It then hides any queued plugin dialogs and drops unshown entries.
     */
    public void clear() {
        this.eventBus.unregister(this);
        this.eventBus.listenEvent(this, SessionExpiredEvent.class);

        synchronized (monitor) {
            for (DialogPlugin plugin : plugins) {
                hide(plugin.getPluginDialog());
            }
        }

        clearQueue();
    }

    /**
     * Removes every queued dialog that is not on screen; visible ones stay. Removal goes through
     * the iterator, so the loop does not throw ConcurrentModificationException.
     */
    public void clearQueue() {
        synchronized (monitor) {
            for (Iterator<QueueItem> iterator = queue.iterator(); iterator.hasNext(); ) {
                QueueItem dialogItem = iterator.next();
                if (dialogItem.dialog.isAdded()) {
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Removes under the lock but dismisses outside it. A dialog that was never attached only
     * leaves the queue. Dismissal is posted to the main looper with state loss allowed.
     */
    protected void hide(QueueItem dialogItem) {

        synchronized (monitor) {
            log.toTrace(String.format("Remove dialog '%s' from queue", dialogItem.tag));
            queue.remove(dialogItem);
        }

        if (dialogItem.dialog.isAdded()) {
            log.toTrace(String.format("Hide dialog '%s' that is visible", dialogItem.tag));
        } else {
            return;
        }

        FragmentManager fragmentManager = null;

        try {
            fragmentManager = DependencyInjector.getInstance(FragmentManager.class);
        } catch (Exception ex) {
            log.toError("Cannot get fragment manager from DI container");
            log.toError(ex);
        }

        if (fragmentManager == null) return;

        try {
            // Flushes pending transactions so a just-added dialog is attached before it is
            // dismissed. Failures are ignored.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            // Just skip if nothing exist
        }

        new Handler(Looper.getMainLooper()).post(() -> dialogItem.dialog.dismissAllowingStateLoss());
    }





    /**
     * Example: with gps_force_on missing and the other two false, the plugin is still installed
     * because that key defaults to true.
     */
    @Override
    public void resetConfiguration() {
        boolean needGpsForceOn = configProvider.getBoolBy(KEY_GPS_FORCE_ON, true);
        boolean needAgpsForceOn = configProvider.getBoolBy(KEY_AGPS_FORCE_ON, true);
        boolean needToForbidFakeGPS = configProvider.getBoolBy(KEY_FORBID_FAKE_GPS);

        if (needGpsForceOn || needAgpsForceOn || needToForbidFakeGPS) {
            gpsLockDialog = new GPSLockDialog();
            installPlugin(gpsLockDialog);
        }

        startListenEvents();
    }

    protected void startListenEvents() {
        eventBus.listenEvent(this, DeviceEvent.class);
        eventBus.listenEvent(this, DeviceLocationChangedEvent.class);
        eventBus.listenEvent(this, ShowScreenEvent.class);
        eventBus.listenEvent(this, SessionExpiredEvent.class);
    }

    protected void installPlugin(DialogPlugin plugin) {
        log.toTrace(String.format("Install new plugin: %s", plugin.getPluginName()));
        plugins.add(plugin);
    }

    /**
     * Acts on the first plugin needing a change, then returns. A false checkCondition means its
     * dialog should be visible: if already shown its state is refreshed, otherwise it is shown
     * with priority. A true condition hides its queued dialog; plugins whose dialog is not queued
     * are passed over.
     */
    public void checkPluginState() {
        synchronized (monitor) {
            for (DialogPlugin plugin : this.plugins) {

                if (!plugin.checkCondition()) {
                    log.toTrace("Condition check is performing");

                    for (QueueItem dialogItem : queue) {
                        if (dialogItem.dialog.equals(plugin.getPluginDialog())) {
                            log.toTrace("Plugin is already added to queue for showin");

                            if (dialogItem.dialog.isAdded()) {
                                plugin.updateStateWhileShowing();

                            } else {
                                log.toTrace(String.format("Show plugin because not added for now: %s", plugin.getPluginName()));
                                // Queued but not attached: the priority show moves it behind the
                                // head by tag.
                                this.show(plugin.getPluginDialog(), plugin.getPluginName(), true);
                            }

                            return;
                        }

                    }

                    log.toTrace(String.format("Prepare show plugin: %s", plugin.getPluginName()));
                    this.show(plugin.getPluginDialog(), plugin.getPluginName(), true);

                    return;

                } else {

                    if (queue.isEmpty()) {
                        continue;
                    }

                    log.toTrace("Condition unperformed, check exist plugin for hide of current screen");
                    for (QueueItem dialogItem : queue) {

                        // Compared by reference here, whereas the branch above uses equals.
                        if (dialogItem.dialog == plugin.getPluginDialog()) {
                            this.hide(dialogItem);
                            log.toTrace(String.format("Dialog for plugin: %s dismissed", plugin.getPluginName()));
                            return;
                        }

                    }

                    log.toTrace(String.format("Dialog for plugin: %s not found", plugin.getPluginName()));

                }

            }

        }
    }

    /**
     * Precondition: the queue is non-empty, which both callers check. If the UI is gone, the
     * dialog stays queued and is not shown.
     */
    private void showHeadDialog() {
        final QueueItem item;

        synchronized (monitor) {
            item = queue.peek();
        }

        final BaseDialogFragment dialog = item.dialog;
        log.toDebug(String.format("Show next dialog of queue: %s", item.tag));

        if (this.isUIKilled()) {
            log.toError("UI is killed, cannot show dialog");
            return;
        }

        final FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);

        final Runnable doShow = new Runnable() {
            public void run() {

                try {
                    final FragmentManager fragmentManager =
                            DependencyInjector.getInstance(FragmentManager.class);

                    try {
                        fragmentManager.executePendingTransactions();
                    } catch (Exception e) {
                        // Just skip if nothing exist
                    }

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.add(dialog, item.tag);

                    try {
                        // Flushing right after the commit attaches the dialog before the listener
                        // and focus steps below. An IllegalStateException is only traced.
                        fragmentTransaction.commitAllowingStateLoss();
                        fragmentManager.executePendingTransactions();

                    } catch (IllegalStateException e) {
                        log.toTrace("Cannot show dialog, can be already attached");
                    }

                    // Makes focus gains re-run plugin checks and dismissals advance the queue.
                    dialog.addOnDialogFocusChanged(DialogProviderImpl.this);
                    dialog.addOnDismissListener(DialogProviderImpl.this);

                    // With no activity the dialog is not attached, so focus and keyboard handling
                    // are skipped.
                    if (dialog.getActivity() == null) {
                        return;
                    }

                    final View focusedView = dialog.getFocusedView();
                    if (focusedView != null) {
                        focusedView.requestFocus();
                    }

                    // After 200 ms, shows the keyboard for the view focused above, which may be
                    // null.
                    activity.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.needToShowKeyBoard()) {
                                deviceManager.showKeyboard(focusedView);
                            }
                        }
                    }, 200L);

                } catch (Exception e) {
                    log.toError(e);
                }

            }
        };

        try {
            activity.runOnUiThread(doShow);
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Showing needs both the FragmentActivity and FragmentManager singletons; the UI counts as
     * gone if either is absent.
     */
    private boolean isUIKilled() {
        Map<Class, Object> currentSingletons = DependencyInjector.currentSingletons();
        boolean containsFragmentActivity = currentSingletons.containsKey(FragmentActivity.class);
        boolean containsFragmentManager = currentSingletons.containsKey(FragmentManager.class);
        return !containsFragmentActivity || !containsFragmentManager;
    }

    public void onFocusChanged(boolean isFocused) {
        if (isFocused) {
            this.checkPluginState();
        }

    }

    /**
     * After hide has removed the dismissed entry, the head is the next dialog, so it is shown only
     * if not yet attached.
     */
    public void onDismiss(BaseDialogFragment dialogFragment) {
        synchronized (monitor) {
            if (queue.size() > 0 && !queue.peek().dialog.isAdded()) {
                showHeadDialog();
            }

        }
    }

    @Override
    public Class getSubscriberClass() {
        return DialogProviderImpl.class;
    }

    /**
     * Events are matched by exact class. Location changes update the GPS lock dialog and then
     * re-check plugins. Session expiry queues a priority dialog and skips the check.
     */
    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        if (lanberixEvent.getClass() == DeviceLocationChangedEvent.class) {
            DeviceLocationChangedEvent locationChangedEvent = (DeviceLocationChangedEvent) lanberixEvent;

            if (gpsLockDialog != null) {
                gpsLockDialog.setMockLocationsEnabled(locationChangedEvent.isMockLocationsEnabled());
            }

        } else if (lanberixEvent.getClass() == SessionExpiredEvent.class) {
            SessionExpiredDialog dialog = new SessionExpiredDialog();
            this.show(dialog, "session_expired_dialog", true);
            return;
        }

        checkPluginState();
    }


    /**
     * A false checkCondition asks for the dialog to be shown, a true one for it to be hidden.
     * getPluginName doubles as the queue tag.
     */
    public interface DialogPlugin {
        boolean checkCondition();

        void updateStateWhileShowing();

        String getPluginName();

        BaseDialogFragment getPluginDialog();
    }

    static class QueueItem {
        BaseDialogFragment dialog;
        String             tag;

        QueueItem(BaseDialogFragment dialog, String tag) {
            this.dialog = dialog;
            this.tag = tag;
        }

        /**
         * Only the tag counts, so different dialogs with the same tag are one entry for contains,
         * indexOf and remove.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;

            } else if (o == this) {
                return true;

            } else if (!(o instanceof QueueItem)) {
                return false;

            } else {
                return this.tag.equals(((QueueItem) o).tag);
            }
        }
    }
}
