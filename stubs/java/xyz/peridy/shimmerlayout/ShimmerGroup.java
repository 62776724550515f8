// Stand-in for peridy's xyz.peridy.shimmerlayout.ShimmerGroup (served by no registry here): one
// running animation shared by every ShimmerLayout that joins the group, so their shimmers move in
// step.
package xyz.peridy.shimmerlayout;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ShimmerGroup {

    private final List<ShimmerLayout> layouts = new ArrayList<>();
    private ValueAnimator animator;
    private float progress;

    public ShimmerGroup() {
    }

    float getProgress() {
        return progress;
    }

    void addView(ShimmerLayout layout) {
        if (!layouts.contains(layout)) {
            layouts.add(layout);
        }
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                for (ShimmerLayout view : layouts) {
                    view.invalidate();
                }
            });
            animator.start();
        }
    }

    void removeView(ShimmerLayout layout) {
        layouts.remove(layout);
        if (layouts.isEmpty() && animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
