// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.SizeSelectors (the 1.x API is
// served by no registry here; only 2.x is). Ready-made size selectors.
package com.otaliastudios.cameraview;

import java.util.ArrayList;
import java.util.List;

public class SizeSelectors {

    /** Sizes whose width * height is at most the area. */
    public static SizeSelector maxArea(final int area) {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                List<Size> result = new ArrayList<>();
                for (Size size : source) {
                    if ((long) size.getWidth() * size.getHeight() <= area) {
                        result.add(size);
                    }
                }
                return result;
            }
        };
    }
}
