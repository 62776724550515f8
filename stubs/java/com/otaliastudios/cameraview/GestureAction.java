// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.GestureAction (the 1.x API is
// served by no registry here; only 2.x is). Actions a gesture can be mapped to.
package com.otaliastudios.cameraview;

public enum GestureAction {
    NONE, FOCUS, FOCUS_WITH_MARKER, CAPTURE, ZOOM, EXPOSURE_CORRECTION
}
