/*
 * A static queue holds all pending croutons, and its head is the one on screen. show appends on
 * the main thread and displays at once only when the queue was empty. display adds the view,
 * animates it in and schedules its removal. Removal takes the crouton off the queue and displays
 * the next one. Clearing by activity or cancelling all takes views down without animation and
 * still fires onRemoved.
 */
package com.lanberix.streamline.ui.widget.crouton;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * An in-activity notification: a custom view shown at the top of a parent view group for the
 * configured time. Croutons are queued and shown one at a time, on the main thread.
 */
public final class Crouton {

    /**
     * Every access happens on the main thread, either through runOnMain or through this
     * main-looper handler, so the plain list is never touched concurrently.
     */
    private static final LinkedList<Crouton> queue = new LinkedList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final View view;
    private final ViewGroup parent;
    /**
     * Used when setConfiguration is never called or is given null.
     */
    private Configuration configuration = new Configuration.Builder().build();
    private LifecycleCallback lifecycleCallback;
    private String message;
    /**
     * True from display until removeNow. It stops removeAnimated from running twice and stops
     * showNext from displaying the head again.
     */
    private boolean showing;

    private final Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            removeAnimated();
        }
    };

    private Crouton(Activity activity, View view, ViewGroup parent) {
        this.activity = activity;
        this.view = view;
        this.parent = parent;
    }

    public static Crouton make(Activity activity, View customView, ViewGroup viewGroup) {
        return new Crouton(activity, customView, viewGroup);
    }

    public Crouton setConfiguration(Configuration configuration) {
        if (configuration != null) {
            this.configuration = configuration;
        }
        return this;
    }

    public Crouton setLifecycleCallback(LifecycleCallback lifecycleCallback) {
        this.lifecycleCallback = lifecycleCallback;
        return this;
    }

    /**
     * The text announced to accessibility services when the crouton appears.
     */
    public Crouton setMessage(String message) {
        this.message = message;
        return this;
    }

    public void show() {
        runOnMain(() -> {
            queue.add(this);
            // A size of 1 means the queue was empty, so nothing is showing; otherwise this crouton
            // waits until the ones ahead of it are removed.
            if (queue.size() == 1) {
                queue.peek().display();
            }
        });
    }

    /**
     * Removes the queued and shown croutons of the given activity, for example when it is
     * destroyed.
     */
    public static void clearCroutonsForActivity(Activity activity) {
        runOnMain(() -> {
            Iterator<Crouton> iterator = queue.iterator();
            while (iterator.hasNext()) {
                Crouton crouton = iterator.next();
                // Identity comparison: only croutons made with this very activity instance are
                // removed.
                if (crouton.activity == activity) {
                    iterator.remove();
                    crouton.removeNow();
                }
            }
            // If the removed crouton was the head, the first remaining one is displayed.
            showNext();
        });
    }

    public static void cancelAllCroutons() {
        runOnMain(() -> {
            // The queue is cleared before any onRemoved runs. A crouton shown from such a callback
            // therefore finds an empty queue and is displayed at once, and the loop runs over the
            // copy.
            LinkedList<Crouton> all = new LinkedList<>(queue);
            queue.clear();
            for (Crouton crouton : all) {
                crouton.removeNow();
            }
        });
    }

    private void display() {
        // A finishing activity or a missing parent drops this crouton and moves on to the next
        // one, without calling onDisplayed or onRemoved.
        if (activity.isFinishing() || parent == null) {
            queue.remove(this);
            showNext();
            return;
        }
        // Detaching the view from an earlier parent lets the same view be shown again, because
        // addView rejects a child that already has a parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.bringToFront();
        view.startAnimation(AnimationUtils.loadAnimation(activity, configuration.inAnimationResId));
        showing = true;
        if (message != null) {
            view.announceForAccessibility(message);
        }
        if (lifecycleCallback != null) {
            lifecycleCallback.onDisplayed();
        }
        // Negative durations are clamped, so removal is posted to run on the next main-loop pass.
        handler.postDelayed(removeRunnable, Math.max(0, configuration.durationInMilliseconds));
    }

    private void removeAnimated() {
        // Does nothing if the crouton was already taken down by a clear or a cancel.
        if (!showing) return;
        view.startAnimation(AnimationUtils.loadAnimation(activity, configuration.outAnimationResId));
        queue.remove(this);
        removeNow();
        showNext();
    }

    private void removeNow() {
        handler.removeCallbacks(removeRunnable);
        // A crouton dropped from the queue before it was shown still reports its removal, so
        // nobody waits for it forever.
        if (showing) {
            showing = false;
            ViewGroup viewParent = (ViewGroup) view.getParent();
            if (viewParent != null) {
                viewParent.removeView(view);
            }
        }
        if (lifecycleCallback != null) {
            lifecycleCallback.onRemoved();
        }
    }

    private static void showNext() {
        Crouton next = queue.peek();
        // The head may already be on screen, for example when a clear removed only later croutons,
        // so it is not displayed twice.
        if (next != null && !next.showing) {
            next.display();
        }
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the work runs synchronously, so the queue has changed by the time
        // show or a clear returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
