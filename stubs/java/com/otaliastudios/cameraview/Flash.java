// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.Flash (the 1.x API is
// served by no registry here; only 2.x is). Flash modes.
package com.otaliastudios.cameraview;

public enum Flash {
    OFF, ON, AUTO, TORCH
}
