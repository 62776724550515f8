// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.Gesture (the 1.x API is
// served by no registry here; only 2.x is). Gestures that can be mapped to actions.
package com.otaliastudios.cameraview;

public enum Gesture {
    PINCH, TAP, LONG_TAP, SCROLL_HORIZONTAL, SCROLL_VERTICAL
}
