// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.CameraOptions (the 1.x API is
// served by no registry here; only 2.x is). What the opened camera supports; handed to CameraListener.onCameraOpened.
package com.otaliastudios.cameraview;

import java.util.Arrays;
import java.util.Collection;

public class CameraOptions {

    CameraOptions() {
    }

    public Collection<Flash> getSupportedFlash() {
        return Arrays.asList(Flash.values());
    }
}
