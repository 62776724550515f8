package com.lanberix.streamline.ui.activity.zxing.old.camera.open;

import android.hardware.Camera;

/**
 * Default implementation of {@link OpenCameraInterface} that opens the default camera.
 */
final class DefaultOpenCameraInterface implements OpenCameraInterface {
    public DefaultOpenCameraInterface() {}

    @Override
    public Camera open() { return Camera.open(); }
}
