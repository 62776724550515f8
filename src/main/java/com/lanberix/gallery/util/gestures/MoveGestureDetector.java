/*
 * Turns touch events into a movement of the focus, the average of the pointers. onTouchEvent keeps
 * the focus from the last event, and on each MOVE computes the change that onMove reads through
 * getFocusDelta. onMoveBegin decides whether a gesture starts; while it returns false each MOVE
 * asks again and no delta is reported. UP and CANCEL end the gesture.
 */
package com.lanberix.gallery.util.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focus point (the average of all pointers) moved between two touch events,
 * for dragging with one or more fingers.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final Context context;
    private final OnMoveGestureListener listener;
    private boolean inProgress;
    private final PointF focus = new PointF();
    private final PointF focusDelta = new PointF();

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The focus jumps when a finger is added or lifted; start measuring again.
                computeFocus(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                focusDelta.set(0, 0);
                if (!inProgress) {
                    inProgress = listener.onMoveBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress) {
                    // The first accepted MOVE only sets the starting focus; the movement is
                    // measured from the next one.
                    computeFocus(event, -1);
                    inProgress = listener.onMoveBegin(this);
                    break;
                }
                float previousX = focus.x;
                float previousY = focus.y;
                computeFocus(event, -1);
                // Focus from (100, 200) to (110, 195) gives a delta of (10, -5).
                focusDelta.set(focus.x - previousX, focus.y - previousY);
                listener.onMove(this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onMoveEnd(this);
                }
                inProgress = false;
                focusDelta.set(0, 0);
                break;
            default:
                break;
        }
        return true;
    }

    private void computeFocus(MotionEvent event, int skipIndex) {
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        // With no pointers counted the previous focus is kept rather than divided by zero.
        if (count > 0) {
            focus.set(sumX / count, sumY / count);
        }
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public PointF getFocusDelta() {
        return focusDelta;
    }
}
