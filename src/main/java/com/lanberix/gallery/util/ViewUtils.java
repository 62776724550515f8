/*
 * Turns a view to an absolute rotation angle over 800 ms, slowing down toward the end.
 */
package com.lanberix.gallery.util;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ViewUtils {

    public static void rotateView(View view, float angle) {
        view.animate()
                .rotation(angle)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(800L)
                .start();
    }
}
