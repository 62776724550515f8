/*
 * Reports soft-keyboard height changes for one activity by watching a zero-width popup window.
 * Each global-layout pass of the popup triggers a measurement, and only a height different from
 * the last one is passed on. A caller constructs it with the activity, registers an observer, then
 * calls start once the content view has a window token. close clears the observer before
 * dismissing, so layouts during teardown reach no one. The layout callback and the public methods
 * share only the observer and the last reported height.
 */
package com.lanberix.gallery.util.keyboard_height;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard: an invisible, full-height popup window that resizes with the
 * keyboard sits over the activity, and the difference between the screen height and the popup's
 * visible area is the keyboard height. Changes go to the observer with the current orientation.
 */
public class KeyboardHeightProvider extends PopupWindow {

    private final Activity activity;
    private final View popupView;
    private View parentView;
    private KeyboardHeightObserver observer;
    /**
     * Starts at -1, a value the clamped measurement can never produce, so the first layout pass
     * always reports, even a height of 0.
     */
    private int lastHeight = -1;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;

        popupView = new FrameLayout(activity);
        setContentView(popupView);

        // ADJUST_RESIZE lets the popup shrink when the keyboard opens, and that shrinking is what
        // moves the visible frame's bottom edge measured below.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With zero width the popup covers no part of the activity, while full height lets its
        // visible frame follow the keyboard.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // Fires on every layout of the popup, including the resize caused by the keyboard opening
        // or closing.
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                handleOnGlobalLayout();
            }
        });
    }

    /** Shows the measuring popup; call once the activity's views are attached to a window. */
    public void start() {
        parentView = activity.findViewById(android.R.id.content);
        // Does nothing until the content view has a window token, so start can safely be called
        // again later; isShowing keeps repeated calls from showing the popup twice.
        if (!isShowing() && parentView != null && parentView.getWindowToken() != null) {
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        this.observer = null;
        dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    private void handleOnGlobalLayout() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);

        // Example: screen height 1920 and frame bottom 1200 give 720. A frame bottom below the
        // reported screen size clamps to 0 instead of going negative.
        int keyboardHeight = Math.max(0, screenSize.y - rect.bottom);
        if (keyboardHeight != lastHeight) {
            lastHeight = keyboardHeight;
            if (observer != null) {
                observer.onKeyboardHeightChanged(keyboardHeight, getScreenOrientation());
            }
        }
    }

    /**
     * Any orientation other than landscape, including undefined, is reported as portrait.
     */
    private int getScreenOrientation() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
}
