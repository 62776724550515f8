// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.SessionType (the 1.x API is
// served by no registry here; only 2.x is). Picture or video session.
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
