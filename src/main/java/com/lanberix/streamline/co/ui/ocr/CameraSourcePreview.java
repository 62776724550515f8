/*
 * A ViewGroup holding one SurfaceView that is laid out over its whole area, plus two flags:
 * startRequested, set by start, and surfaceAvailable, set by the surface callbacks. start,
 * surfaceCreated and every onLayout all call startIfReady. A successful start clears
 * startRequested, so later layouts do not start the source again. stop and release act only on the
 * current source and leave surfaceAvailable as it is.
 */
package com.lanberix.streamline.co.ui.ocr;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.io.IOException;

/**
 * Shows the preview of a CameraSource on a surface. The source starts once both start was called
 * and the surface exists, whichever comes last; the overlay is then told the preview size.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final Logger log = LoggerFactory.getLogger(CameraSourcePreview.class);

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Stops a source started before and starts this one. A null source only stops.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        // A null source stops the old one; cameraSource then becomes null and startRequested is
        // left unchanged.
        if (cameraSource == null) {
            stop();
        }
        // Only a different source stops the old one; passing the same source again does not stop
        // it, and its start returns at once while it runs.
        if (this.cameraSource != null && this.cameraSource != cameraSource) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /** Stops and releases the source (and its detector). */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // For a 1280x720 preview, portrait gives the overlay 720x1280 and landscape gives
                // 1280x720.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortraitMode()) {
                    // The frames are turned to the display, so width and height swap.
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                // Removes graphics left over from an earlier run.
                overlay.clear();
            }
            // Cleared only after start returns; if start throws, the flag stays set, so the next
            // surfaceCreated or onLayout tries again.
            startRequested = false;
        }
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                log.toError("Could not start camera source");
                log.toError(e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The source keeps running when the surface goes away; stopping it is left to stop or
            // release.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // Every child gets the full area with no aspect ratio kept, so the preview is scaled
            // to the view's shape.
            child.layout(0, 0, width, height);
        }
        try {
            // A layout pass may be the first moment both flags are set, so the start is tried here
            // as well.
            startIfReady();
        } catch (IOException e) {
            log.toError("Could not start camera source");
            log.toError(e);
        }
    }
}
