/*
 * Shows in-app toast banners on the current activity's content view, one at a time, and keeps a
 * database log of info, warning and error messages. Each public show call logs the message and
 * builds a view factory. It splits over-tall text into several views and queues each view as a
 * task on a single-thread executor. Each task waits on a shared flag and lock until the previous
 * toast has finished. It then attaches the view on the UI thread and releases the flag after a
 * slide-out, whether from auto-close, a tap, a swipe, an accessibility click or the action button.
 * The same executor also runs the database writes.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.entity.Toast;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Global
public class ToastProviderImpl implements ToastProvider {

    /**
     * Used in place of a message view id to turn off splitting; action toasts pass it because
     * their layout is built from the full message.
     */
    private static final int NO_SPLIT = 0;
    /**
     * The cap is on the number of toasts one message can become. The split loop stops at 9 parts,
     * and the remainder becomes the 10th.
     */
    private static final int MAX_MESSAGE_PARTS = 10;

    protected final Logger log = LoggerFactory.getLogger(ToastProviderImpl.class);
    /**
     * This monitor guards isToastShowing. Display tasks wait on it, and both finishToastDisplay
     * and releaseResource notify on it.
     */
    private final Object toastLock = new Object();
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    @Dependency
    protected Context context;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    private int toastDuration;
    private int actionToastDuration;
    public final static String TOAST_DURATION = "settingToastDuration";
    public final static String ACTION_TOAST_DURATION = "settingActionToastDuration";

    /**
     * True from the moment a display task claims the slot until finishToastDisplay clears it. At
     * most one toast is attached at a time.
     */
    private volatile boolean isToastShowing = false;
    
    /**
     * A single thread runs display tasks and saveToast writes in submit order. A display task that
     * is waiting or blocked therefore also delays any later writes.
     */
    private ExecutorService toastExecutor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void rebuildConfiguration() {
        // The setting is in seconds, with -1 when it is missing. For example, 4 becomes 4000 ms. A
        // missing value gives -1000, which makes showToast skip every non-action toast.
        int toastDurationSeconds = configProvider.getIntBy(TOAST_DURATION, -1, false);
        this.toastDuration = toastDurationSeconds * 1000;
        int actionDuration = configProvider.getIntBy(ACTION_TOAST_DURATION, -1, false);
        // A zero, negative or missing action duration falls back to 30000 ms. For example, 5
        // becomes 5000 ms.
        this.actionToastDuration = actionDuration > 0 ? actionDuration * 1000 : 30000;
    }

    @Override
    public void showInfo(String message) {
        // The title comes from the localized success string.
        showInfo(l10n.getStringFor(R.string.success), message);
    }

    @Override
    public void showInfo(String title, String message) {
        log.toInfo(String.format("Show info: '%s', '%s'", title, message));
        // The last argument selects blocking mode: false lets the executor move on once the view
        // is posted.
        showToast(infoViewFactory(title), title, message, false);
        // The entry is written to the log even when showToast skipped the display for lack of an
        // activity or a positive duration.
        saveToast(new Toast(Toast.Type.INFO, title, message, System.currentTimeMillis()));
    }

    @Override
    public void showInfoImmediately(String title, String message) {
        log.toInfo(String.format("Show info immediately: '%s', '%s'", title, message));
        // True makes the executor thread wait until this toast is dismissed, so queued display
        // tasks and log writes wait too.
        showToast(infoViewFactory(title), title, message, true);
        saveToast(new Toast(Toast.Type.INFO, title, message, System.currentTimeMillis()));
    }

    private ToastViewFactory infoViewFactory(String title) {
        // The factory captures the title and is called once per measuring pass and once per final
        // part. Each call inflates a fresh view.
        return (message) -> makeStyledToastView(title, message, R.drawable.toast_bg_info, R.drawable.toast_success);
    }

    @Override
    public void showActionToast(String message, String subtitle, String actionText, Runnable action) {
        log.toInfo(String.format("Show action toast: '%s', subtitle: '%s', action: '%s'", message, subtitle, actionText));
        // The factory ignores its argument and always builds from the full message, title and
        // button text. No title is passed, and the action-specific duration is used. These toasts
        // are not written to the toast log.
        showToast((m) -> makeActionToastView(message, subtitle, actionText), NO_SPLIT, null, message, false, action, actionToastDuration);
    }

    private View makeActionToastView(String message, String subtitle, String actionText) {
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_action, null);
        ViewUtils.getTextView(layout, R.id.title).setText(message);
        TextView subtitleView = layout.findViewById(R.id.subtitle);
        // An empty or null subtitle removes its row entirely with GONE rather than leaving blank
        // space.
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        Button actionButton = layout.findViewById(R.id.action_button);
        actionButton.setText(actionText);
        return layout;
    }

    @Override
    public void showWarning(String message) {
        showWarning(l10n.getStringFor(R.string.warning), message);
    }

    @Override
    public void showWarning(String title, String message) {
        log.toWarn(String.format("Show warning: '%s', '%s'", title, message));
        showToast(warningViewFactory(title), title, message, false);
        saveToast(new Toast(Toast.Type.WARNING, title, message, System.currentTimeMillis()));
    }

    @Override
    public void showWarningImmediately(String title, String message) {
        log.toWarn(String.format("Show warning immediately: '%s', '%s'", title, message));
        showToast(warningViewFactory(title), title, message, true);
        saveToast(new Toast(Toast.Type.WARNING, title, message, System.currentTimeMillis()));
    }

    private ToastViewFactory warningViewFactory(String title) {
        return m -> makeStyledToastView(title, m, R.drawable.toast_bg_warning, R.drawable.toast_warning);
    }

    @Override
    public void showError(String message) {
        showError(l10n.getStringFor(R.string.error), message);
    }

    @Override
    public void showError(int messageId) {
        // The title comes from the generic error string resource, and the message from the given
        // resource id.
        showError(R.string.error, messageId);
    }

    @Override
    public void showError(int titleId, int messageId) {
        String title = l10n.getStringFor(titleId);
        String message = l10n.getStringFor(messageId);
        showError(title, message);
    }

    @Override
    public void showError(String title, String message) {
        log.toError(String.format("Show error: '%s', '%s'", title, message));
        showToast(errorViewFactory(title), title, message, false);
        saveToast(new Toast(Toast.Type.ERROR, title, message, System.currentTimeMillis()));
    }

    @Override
    public void showErrorImmediately(String title, String message) {
        log.toError(String.format("Show error immediately: '%s', '%s'", title, message));
        showToast(errorViewFactory(title), title, message, true);
        saveToast(new Toast(Toast.Type.ERROR, title, message, System.currentTimeMillis()));
    }

    private ToastViewFactory errorViewFactory(String title) {
        return m -> makeStyledToastView(title, m, R.drawable.toast_bg_error, R.drawable.toast_error);
    }

    protected View makeBaseToastView(String title, String message) {
        View layout = LayoutInflater.from(context).inflate(R.layout.toast, null);
        ViewUtils.getTextView(layout, R.id.message).setText(message);
        ViewUtils.getTextView(layout, R.id.title).setText(title);
        // The title view is hidden when the title is null or empty, leaving only the message.
        ViewUtils.setVisible(ViewUtils.getTextView(layout, R.id.title), !TextUtils.isEmpty(title));
        return layout;
    }

    protected View makeStyledToastView(String title, String message, int backgroundRes, int iconRes) {
        View layout = makeBaseToastView(title, message);
        // The background and icon resources are what tell info, warning and error toasts apart.
        layout.setBackgroundResource(backgroundRes);
        ViewUtils.getImageView(layout, androidx.work.R.id.icon).setImageResource(iconRes);
        ViewUtils.getImageView(layout, androidx.work.R.id.icon).setBackgroundResource(R.drawable.toast_icon_bg);
        return layout;
    }

    private void showToast(final ToastViewFactory viewFactory, final String title, final String message, boolean immediate) {
        // Ordinary toasts split on the message view and use the configured toastDuration.
        showToast(viewFactory, R.id.message, title, message, immediate, null, toastDuration);
    }

    private void showToast(final ToastViewFactory viewFactory, final int messageViewId, final String title, final String message, boolean immediate, final Runnable action, final int duration) {
        // Checked before any view is built, so a disabled duration costs nothing.
        if (duration <= 0) {
            log.toTrace("Toast duration is 0 or negative, skipping");
            return;
        }
        // With no activity registered, splitting cannot run, because it reads the activity's
        // content view.
        if (!DependencyInjector.containsSingleton(FragmentActivity.class)) {
            log.toTrace(String.format("No activity to show toast '%s'", message));
            return;
        }

        List<String> messages = splitMessageToFitScreen(viewFactory, messageViewId, message);
        if (messages.size() > 1) {
            log.toTrace(String.format("Toast message is too long, splitting into %d toasts", messages.size()));
        }
        for (String msg : messages) {
            // The measuring views are discarded, so each part gets its own freshly built view for
            // display.
            View toastView = viewFactory.create(msg);
            enqueueToast(toastView, title, msg, immediate, action, duration);
        }
    }

    private List<String> splitMessageToFitScreen(final ToastViewFactory viewFactory, final int messageViewId, String message) {
        List<String> messages = new ArrayList<>();
        // A zero view id or empty text returns a single-element list holding the message
        // unchanged, including null.
        if (messageViewId == NO_SPLIT || TextUtils.isEmpty(message)) {
            messages.add(message);
            return messages;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.dp16);
        // The width matches the toast's placement between two dp16 margins. It is clamped to at
        // least 1 pixel so the exact spec is never zero or negative.
        int minWidth = Math.max(screenWidth - (horizontalMargin * 2), 1);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(minWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        ViewGroup parentView = (ViewGroup) DependencyInjector.getInstance(FragmentActivity.class).findViewById(android.R.id.content);
        // The content view's height is used once it has been laid out. Before that it is 0, and
        // the full display height is used instead.
        int screenHeight = (parentView != null && parentView.getHeight() > 0)
                ? parentView.getHeight()
                : displayMetrics.heightPixels;
        // For example, a 2000 px content height with 48 px margins allows a toast at most 1904 px
        // tall.
        int maxHeight = screenHeight - (horizontalMargin * 2);
        
        String remainingText = message;

        // Each pass measures the remaining text and peels off the lines that fit as one part. The
        // loop ends with at most 9 parts, so the final add gives at most 10.
        while (messages.size() < MAX_MESSAGE_PARTS - 1) {
            View candidateView = viewFactory.create(remainingText);
            candidateView.measure(widthSpec, heightSpec);
            if (candidateView.getMeasuredHeight() <= maxHeight) {
                break; // Fits
            }

            TextView textView = candidateView.findViewById(messageViewId);
            Layout layout = textView != null ? textView.getLayout() : null;
            // A missing text view, a missing layout or a single line gives no line boundary to
            // break at.
            if (layout == null || layout.getLineCount() < 2) {
                break; // Cannot split further, show as is
            }

            // This is the height of everything but the text lines. getLineBottom counts from
            // inside the text view's padding, so that padding is added back to the non-text part.
            // For example, a 900 px view with a 700 px text view and 10+10 padding gives 220.
            int viewHeightWithoutText = candidateView.getMeasuredHeight() - textView.getMeasuredHeight() + textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
            // Continuing that example, with maxHeight 800 the text may use 580 px. Lines whose
            // bottom is at or above 580 px are kept.
            int maxTextHeight = maxHeight - viewHeightWithoutText;
            int linesFit = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (layout.getLineBottom(i) <= maxTextHeight) {
                    linesFit = i + 1;
                } else {
                    break;
                }
            }

            // At least one line goes into each part, so every pass consumes text even when the
            // first line alone is too tall.
            linesFit = Math.max(linesFit, 1);
            if (linesFit >= layout.getLineCount()) {
                break; // Cannot split
            }

            // getLineEnd gives a character offset into remainingText. This works because the
            // measured view was built from exactly that string.
            int splitAt = layout.getLineEnd(linesFit - 1);
            // Trimming drops the whitespace at the break. Because of this, the parts together can
            // be shorter than the original.
            String part1 = remainingText.substring(0, splitAt).trim();
            String part2 = remainingText.substring(splitAt).trim();

            // If either side is only whitespace, there is nothing useful to split, and the
            // remaining text is shown whole.
            if (part1.isEmpty() || part2.isEmpty()) {
                break;
            }

            messages.add(part1);
            remainingText = part2;
        }

        // Size 9 here means the loop ran out of passes rather than fitting, so the last part may
        // still be taller than the screen.
        if (!messages.isEmpty() && messages.size() == MAX_MESSAGE_PARTS - 1) {
            log.toWarn(String.format("Toast message doesn't fit into %d toasts, the last one is shown as is", MAX_MESSAGE_PARTS));
        }

        messages.add(remainingText);
        return messages;
    }

    /**
     * Enqueue toast to be displayed sequentially
     * - blockUntilDismissed: blockerar kön tills toasten är dismissad (user tap, action button eller auto-close)
     */
    private void enqueueToast(final View toastView, final String title, final String message, 
                              boolean blockUntilDismissed, final Runnable action, final int duration) {
        
        // The task first bails out if shutdown started before it ran. It then claims the display
        // slot under the lock, checks for an activity, waits for window focus and posts the view
        // to the UI thread.
        toastExecutor.submit(() -> {
            // Om vi shutting down, skippa toast
            if (isShuttingDown.get()) {
                log.toTrace("Toast provider is shutting down, skipping toast");
                return;
            }

            // Waiting releases the lock, and finishToastDisplay or releaseResource wakes the task.
            // The timeout only forces a re-check: with 4000 and 30000 ms it is 31000 ms, and the
            // loop keeps waiting while the flag is still set.
            synchronized (toastLock) {
                // Vänta tills föregående toast är klar
                while (isToastShowing && !isShuttingDown.get()) {
                    try {
                        toastLock.wait(Math.max(toastDuration, actionToastDuration) + 1000);
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag lets shutdownNow end this task. The slot is
                        // not claimed on this path.
                        Thread.currentThread().interrupt();
                        log.toError("Toast queue interrupted: " + e.getMessage());
                        return;
                    }
                }
                
                // Om vi shutting down medan waiting, skippa toast
                if (isShuttingDown.get()) {
                    // Shutdown is re-checked after the loop, because notifyAll from
                    // releaseResource wakes waiters while the flag may still be set.
                    log.toTrace("Toast provider shutdown during wait, skipping toast");
                    return;
                }
                isToastShowing = true;
            }

            // The activity may have gone while the task was queued. The slot is already claimed,
            // so it must be released before returning.
            if (!DependencyInjector.containsSingleton(FragmentActivity.class)) {
                log.toTrace(String.format("No activity to show toast '%s'", message));
                finishToastDisplay(null);
                return;
            }

            FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
            log.toTrace(String.format("Show toast on %s", activity));
            
            // The latch reaches zero when this toast is finished by dismissal or by any failure
            // path.
            CountDownLatch displayedLatch = new CountDownLatch(1);
            // This blocks the executor thread for up to 5 seconds, then proceeds whether or not
            // focus arrived.
            waitForWindowFocus(activity);

            activity.runOnUiThread(() -> 
                displayAccessibleToast(activity, toastView, title, message, displayedLatch, action, duration)
            );

            // In non-blocking mode the task ends here, and only the next display task waits, on
            // the flag. In blocking mode the executor thread itself waits, which holds back every
            // queued task.
            if (blockUntilDismissed) {
                try {
                    // Blockera tills toast är dismissad (via user tap eller auto-close)
                    displayedLatch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.toError("Blocked toast display interrupted: " + e.getMessage());
                }
            }
        });
    }

    private void waitForWindowFocus(FragmentActivity activity) {
        CountDownLatch focusLatch = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            // If the window already has focus, the latch is released at once and no listener is
            // registered.
            if (activity.hasWindowFocus()) {
                focusLatch.countDown();
            } else {
                // The one-element array lets the listener lambda refer to itself so it can
                // unregister on the first focus gain.
                final ViewTreeObserver.OnWindowFocusChangeListener[] listenerRef = new ViewTreeObserver.OnWindowFocusChangeListener[1];
                listenerRef[0] = (hasFocus) -> {
                    if (hasFocus) {
                        activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(listenerRef[0]);
                        focusLatch.countDown();
                    }
                };
                activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(listenerRef[0]);
            }
        });
        try {
            focusLatch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Display toast med accessibility support
     * Wrappar alla toasts i en tappable container med animation och auto-close
     */
    private void displayAccessibleToast(final FragmentActivity activity, final View toastView, 
                                        final String title, final String message, 
                                        final CountDownLatch displayedLatch,
                                        final Runnable action, final int duration) {
        // This runs on the UI thread. Every early return and the catch call finishToastDisplay, so
        // the queue never stays blocked on a toast that was not attached.
        try {
            // Kontrollera att activity inte har finnishats eller destroyed
            if (activity.isFinishing() || activity.isDestroyed()) {
                log.toWarn("Activity is finishing/destroyed, skipping toast display");
                finishToastDisplay(displayedLatch);
                return;
            }

            ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
            if (rootView == null) {
                log.toError("Root view not found");
                finishToastDisplay(displayedLatch);
                return;
            }

            // Wrappa toastView i accessible container
            AccessibleToastView accessibleContainer = new AccessibleToastView(context, toastView, title, message);
            
            // Auto-close runnable (avbryts vid user dismiss)
            final Runnable autoCloseRunnable = new Runnable() {
                // Posted with the toast's duration, this ends the toast through the same slide-out
                // path as a user dismissal.
                @Override
                public void run() {
                    dismissToast(accessibleContainer, displayedLatch);
                }
            };
            
            // Setup dismiss callback
            accessibleContainer.setDismissCallback(new Runnable() {
                @Override
                public void run() {
                    // Taps, horizontal flings and screen-reader clicks all reach this callback.
                    // Removing the pending auto-close keeps the dismissal from running a second
                    // time later.
                    log.toTrace("Toast dismissed by user tap: " + title + " - " + message);
                    // Avbryt även auto-close eftersom user dismissade
                    mainHandler.removeCallbacks(autoCloseRunnable);
                    dismissToast(accessibleContainer, displayedLatch);
                }
            });

            // Sätt listener på action button (om finns)
            if (action != null) {
                // The lookup runs on the original content view. Layouts without this id get no
                // listener, and the action is then never run.
                View actionButton = toastView.findViewById(R.id.action_button);
                if (actionButton != null) {
                    actionButton.setOnClickListener(v -> {
                        // Avbryt auto-close eftersom user interagerade
                        mainHandler.removeCallbacks(autoCloseRunnable);
                        // The listener and the container's dismiss callback are cleared before the
                        // action runs. This makes a second click or a tap during slide-out unable
                        // to run the action again or restart dismissal.
                        v.setOnClickListener(null);
                        // Clear dismiss callback så tap inte anropas
                        accessibleContainer.setDismissCallback(null);
                        action.run();
                        // Dismiss animera direkt
                        dismissToast(accessibleContainer, displayedLatch);
                    });
                }
            }

            // Lägg till i root view
            int margin = context.getResources().getDimensionPixelSize(R.dimen.dp16);
            // The container spans the width and sizes to its content. It sits at the bottom of the
            // content view with dp16 margins on all sides, matching the measuring bounds used when
            // splitting.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.setMargins(margin, margin, margin, margin);
            rootView.addView(accessibleContainer, layoutParams);

            // Slide-in animation
            Animation slideInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            // The view is attached first because the animation needs an attached view.
            accessibleContainer.startAnimation(slideInAnimation);

            // Auto-close efter duration
            mainHandler.postDelayed(autoCloseRunnable, duration);

        } catch (Exception e) {
            log.toError("Error displaying accessible toast: " + e.getMessage());
            finishToastDisplay(displayedLatch);
        }
    }

    private void dismissToast(final AccessibleToastView accessibleContainer, final CountDownLatch displayedLatch) {
        try {
            // No parent means the view was already removed, for example by releaseResource, and a
            // detached view would never finish its animation; only the queue and latch are released.
            if (accessibleContainer.getParent() == null || !accessibleContainer.isAttachedToWindow()) {
                // Toast already removed
                log.toTrace("Toast already dismissed, skipping animation");
                // Skipping straight to release keeps the queue moving when the view has already
                // been removed.
                finishToastDisplay(displayedLatch);
                return;
            }
            
            // Remove dismiss callback efter handtering
            accessibleContainer.setDismissCallback(null);
            
            // The dismiss callback was cleared just before this, so taps during the slide-out
            // cannot start a second animation. The view is removed and the queue released only
            // when the animation ends.
            Animation slideOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The parent is re-read because releaseResource may have removed the view
                    // while it was sliding out.
                    ViewGroup parent = (ViewGroup) accessibleContainer.getParent();
                    if (parent != null) {
                        parent.removeView(accessibleContainer);
                    }
                    // Runs whether or not a parent was still present, so the slot is always
                    // released after the animation.
                    finishToastDisplay(displayedLatch);
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            
            accessibleContainer.startAnimation(slideOutAnimation);
            
        } catch (Exception e) {
            log.toError("Error dismissing toast: " + e.getMessage());
            finishToastDisplay(displayedLatch);
        }
    }

    private void finishToastDisplay(final CountDownLatch displayedLatch) {
        synchronized (toastLock) {
            // Cleared under the lock so a waiting display task sees the change as soon as it
            // wakes.
            isToastShowing = false;
            toastLock.notifyAll();
        }
        // The task passes null when there is no activity and so no latch. Counting down a latch
        // that is already at zero has no effect, so repeated calls are harmless.
        if (displayedLatch != null) {
            displayedLatch.countDown();
        }
    }

    /**
     * Accessible toast view wrapper
     * - Hanterar tappable dismiss
     * - Stöder accessibility screen readers
     * - Smooth shadows och rounded corners
     */
    private static class AccessibleToastView extends FrameLayout {
        private Runnable dismissCallback;
        private final String accessibilityText;
        private final GestureDetector gestureDetector;
        private static final float SWIPE_VELOCITY_THRESHOLD = 500f;

        public AccessibleToastView(Context context, View contentView, String title, String message) {
            super(context);
            setBackgroundColor(android.graphics.Color.TRANSPARENT);
            // Lägg till elevation/shadow
            setElevation(12f);
            // The rounded outline with a dp16 radius makes the elevation shadow follow the toast's
            // rounded corners rather than a plain rectangle.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    float radius = view.getResources().getDimensionPixelSize(R.dimen.dp16);
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            // The styled or action view becomes the only child. Its size decides the container's
            // wrap-content height.
            addView(contentView);

            // Enable tap- och swipe-detection för dismiss
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // A single tap dismisses only while a callback is set. Dismissal and the action
                // button clear the callback, so taps then do nothing.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (dismissCallback != null) {
                        dismissCallback.run();
                    }
                    return true;
                }
                
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Kolla om swipe gick från vänster till höger eller omvänt
                    if (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD && Math.abs(velocityX) > Math.abs(velocityY)) {
                        // A fling counts as a dismissal only when it is horizontal and faster than
                        // 500 px/s. For example, velocityX 800 with velocityY 300 dismisses, while
                        // 400 with 100 does not.
                        if (dismissCallback != null) {
                            dismissCallback.run();
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Sätt accessibility-related properties
            this.accessibilityText = createAccessibilityText(title, message);
            // The combined title and message are the container's content description. Child views
            // cannot take focus, so a screen reader focuses the container and reads this text.
            setContentDescription(accessibilityText);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            
            // Gör toasten focusable för screen readers (men intercepta tap först)
            setFocusable(true);
            setFocusableInTouchMode(true);
            setClickable(true);
            setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
            
            // Intercept tap OCH swipe på hela containern
            // MEN: blockera inte accessibility actions
            setOnTouchListener((v, event) -> {
                // The listener feeds every event it receives to the gesture detector and always
                // consumes it. The detector therefore sees the whole sequence from down to up.
                gestureDetector.onTouchEvent(event);
                return true;
            });
            
            // Announce message till screen readers
            announceForAccessibility(accessibilityText);
        }

        public void setDismissCallback(Runnable callback) {
            this.dismissCallback = callback;
        }

        private String createAccessibilityText(String title, String message) {
            if (TextUtils.isEmpty(title)) {
                // For example, an empty title and the message "Saved" give "Toast: Saved. Tap to
                // dismiss."
                return "Toast: " + message + ". Tap to dismiss.";
            }
            return "Toast: " + title + " - " + message + ". Tap to dismiss.";
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            // Capture ACTION_CLICK från screen reader
            if (action == AccessibilityNodeInfo.ACTION_CLICK && dismissCallback != null) {
                // A screen-reader click is routed to the same dismissal as a tap. Without a
                // callback, or for other actions, the default handling applies.
                dismissCallback.run();
                return true;
            }
            return super.performAccessibilityAction(action, arguments);
        }
    }

    private interface ToastViewFactory {
        View create(String message);
    }

    @Override
    public void releaseResource() {
        log.toInfo("Releasing toast provider resources");
        // The flag is set before waiters are woken, so every woken or newly started task sees it
        // and skips its toast.
        isShuttingDown.set(true);
        
        // Notifiera waiting threads
        synchronized (toastLock) {
            // This wakes display tasks blocked in the wait loop so they can observe shutdown and
            // exit.
            toastLock.notifyAll();
        }
        
        // Rensa mainHandler callbacks
        mainHandler.removeCallbacksAndMessages(null);
        
        // Stäng executor direkt (avbryter pågående tasks)
        toastExecutor.shutdownNow();
        
        // Dismiss alla visible toasts så snabbt som möjligt
        if (DependencyInjector.containsSingleton(FragmentActivity.class)) {
            // Attached toasts are removed directly, without animation.
            FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
            activity.runOnUiThread(() -> {
                ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
                if (rootView != null) {
                    // Ta bort alla AccessibleToastView children
                    for (int i = rootView.getChildCount() - 1; i >= 0; i--) {
                        // The loop walks from the last child down so that removing one child does
                        // not shift the indices still to be visited.
                        View child = rootView.getChildAt(i);
                        if (child instanceof AccessibleToastView) {
                            rootView.removeViewAt(i);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void saveToastsToLog(Toast.Type type, String title, String message) {
        // The entry is stored without any display, timestamped with the current time.
        saveToast(new Toast(type, title, message, System.currentTimeMillis()));
    }

    @Override
    public List<Toast> getToastsLog() throws StatusException {
        try {
            // The entries come back newest first, ordered by the date column descending.
            return getToastDao().queryBuilder().orderBy("date", false).query();
        } catch (SQLException exception) {
            log.toError(exception);
            // The database error is logged, then reported to callers as a local-error status code.
            throw new StatusException(ResponseStatusProvider.CODE_LOCAL_ERROR);
        }
    }

    protected void saveToast(final Toast toast) {
        // The write is queued behind any display task already on the executor, so it runs only
        // after earlier toasts have been claimed and, in blocking mode, dismissed.
        toastExecutor.submit(
            () -> {
                try {
                    GeneralDao toastDao = getToastDao();
                    // When no DAO is available, the entry is silently not stored. A database error
                    // is logged and not rethrown.
                    if (toastDao != null) {
                        toastDao.create(toast);
                    }
                } catch (SQLException exception) {
                    log.toError(exception);
                }
            }
        );
    }

    protected GeneralDao getToastDao() {
        return dbManager.getDao(Toast.class);
    }
}
