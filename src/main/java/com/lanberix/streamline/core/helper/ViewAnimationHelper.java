/*
 * Animates views with Android view animations: expand and collapse set the layout height on each
 * frame and request a new layout, while rotate uses a RotateAnimation. Durations grow with the
 * distance moved. For height, that is the height in dp times the velocity's milliseconds; for
 * rotation, the degrees over 180 times 100 times the same factor. Each method starts its animation
 * on the view and returns at once.
 */
package com.lanberix.streamline.core.helper;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * Expands and collapses a view by animating its height, and rotates a view about its centre.
 */
public class ViewAnimationHelper {

    /**
     * Milliseconds of the animation per dp of height (or per 180 degrees for rotate, times 100).
     */
    public enum AnimationVelocity {
        /**
         * For example, NORMAL expands 150 dp in 300 ms and turns half a circle in 200 ms.
         */
        FAST(1), NORMAL(2), SLOW(4);

        private final int msPerDp;

        AnimationVelocity(int msPerDp) {
            this.msPerDp = msPerDp;
        }

        public int getMsPerDp() {
            return msPerDp;
        }
    }

    private ViewAnimationHelper() {
    }

    public static void expand(View view) {
        expand(view, AnimationVelocity.NORMAL);
    }

    /**
     * Measures the view's wrap-content height, shows it at height 0 and grows it to that height.
     */
    public static void expand(final View view, AnimationVelocity velocity) {
        // Measuring against the parent's exact width lets wrapping content report its real height;
        // without a laid-out parent, the width is left unconstrained.
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The view is made nearly flat before it becomes visible, so it does not show at its old
        // height first.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame goes back to WRAP_CONTENT so later content can resize the view.
                // Before that, the height is a fraction of the target, e.g. 0.5 of 200 px gives
                // 100 px.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationFor(view, targetHeight, velocity));
        view.startAnimation(animation);
    }

    public static void collapse(View view) {
        collapse(view, AnimationVelocity.NORMAL);
    }

    /**
     * Shrinks the view from its current height to 0, then hides it (GONE).
     */
    public static void collapse(final View view, AnimationVelocity velocity) {
        // Starts from the last measured height, so a view that was never laid out collapses from 0
        // with a zero duration.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame only hides the view; its height stays at the last small value,
                // which expand overwrites.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // For example, 200 - (int) (200 * 0.25) = 150.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationFor(view, initialHeight, velocity));
        view.startAnimation(animation);
    }

    /**
     * Rotates the view from fromDegrees to toDegrees about its centre and keeps the end position.
     */
    public static void rotate(View view, float fromDegrees, float toDegrees, AnimationVelocity velocity) {
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // For example, 90 degrees at SLOW takes 90 / 180 * 100 * 4 = 200 ms; the direction of turn
        // does not change the duration.
        animation.setDuration((long) (Math.abs(toDegrees - fromDegrees) / 180f * 100 * velocity.getMsPerDp()));
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    private static long durationFor(View view, int heightPx, AnimationVelocity velocity) {
        float density = view.getContext().getResources().getDisplayMetrics().density;
        // Pixels are turned into dp and truncated before scaling: 300 px at density 2 is 150 dp,
        // which at NORMAL gives 300 ms.
        return (long) (heightPx / density) * velocity.getMsPerDp();
    }
}
