/*
 * Measures the turn of two fingers. A second pointer going down starts the gesture; each MOVE
 * takes the angle of the line from pointer 0 to pointer 1 and reports the change since the last
 * event through getRotationDegreesDelta in onRotate. Any pointer lift, UP or CANCEL ends the
 * gesture, and only a new POINTER_DOWN starts it again.
 */
package com.lanberix.gallery.util.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports the change in angle of the line through the first two pointers between two touch
 * events, in degrees (positive counter-clockwise on screen).
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final Context context;
    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private double previousAngle;
    private float rotationDegreesDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger does not restart the gesture or reset the starting angle.
                if (event.getPointerCount() >= 2 && !inProgress) {
                    previousAngle = angle(event);
                    rotationDegreesDelta = 0;
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    double current = angle(event);
                    // Screen y points down, so atan2 grows clockwise; previous minus current makes
                    // a counter-clockwise turn positive: 0.1 rad to 0 rad gives about +5.7.
                    rotationDegreesDelta = (float) Math.toDegrees(previousAngle - current);
                    previousAngle = current;
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onRotateEnd(this);
                }
                inProgress = false;
                rotationDegreesDelta = 0;
                break;
            default:
                break;
        }
        return true;
    }

    private static double angle(MotionEvent event) {
        // Uses the first two pointer indices; a lift ends the gesture, so the indices do not
        // change mid-gesture.
        return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public float getRotationDegreesDelta() {
        return rotationDegreesDelta;
    }
}
