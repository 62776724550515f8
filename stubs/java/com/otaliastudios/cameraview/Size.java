// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.Size (the 1.x API is
// served by no registry here; only 2.x is). A width and height in pixels.
package com.otaliastudios.cameraview;

public class Size implements Comparable<Size> {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int compareTo(Size other) {
        return Long.compare((long) width * height, (long) other.width * other.height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
