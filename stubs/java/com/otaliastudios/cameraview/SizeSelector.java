// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.SizeSelector (the 1.x API is
// served by no registry here; only 2.x is). Picks the allowed sizes out of the camera's sizes.
package com.otaliastudios.cameraview;

import java.util.List;

public interface SizeSelector {
    List<Size> select(List<Size> source);
}
