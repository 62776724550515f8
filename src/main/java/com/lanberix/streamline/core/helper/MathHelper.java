/*
 * Holds static geometry helpers over Android Point values and keeps no state.
 */
package com.lanberix.streamline.core.helper;

import android.graphics.Point;

public class MathHelper {
    public MathHelper() {
    }

    public static strictfp boolean belongPointToCircle(Point center, int radius, Point point) {
        throw new UnsupportedOperationException("non implemented yet");
    }
}
