// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.CameraListener (the 1.x API is
// served by no registry here; only 2.x is). Callbacks of a CameraView, on the main thread.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {

    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }

    public void onOrientationChanged(int orientation) {
    }
}
