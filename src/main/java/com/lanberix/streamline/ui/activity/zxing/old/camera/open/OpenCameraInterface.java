package com.lanberix.streamline.ui.activity.zxing.old.camera.open;

import android.hardware.Camera;

/**
 * Thin wrapper for camera access to improve abstraction.
 *
 * @see #open()
 */
public interface OpenCameraInterface {

    /**
     * Opens a camera.
     *
     * @return a {@link Camera} object.
     */
    Camera open();
}
