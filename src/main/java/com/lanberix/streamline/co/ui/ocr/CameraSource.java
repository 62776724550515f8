/*
 * A source is set up through Builder, which writes straight into one instance; start then opens
 * the camera, picks the nearest supported preview size and fps range, sets the orientation, queues
 * two frame buffers and starts the processing thread. The camera's preview callback hands each
 * filled buffer to the current FrameProcessor, whose thread builds a Frame from it with
 * previewSize and rotation, passes it to the detector and gives the buffer back to the camera.
 * cameraLock keeps start, stop, release and doZoom from overlapping; stop ends and joins the
 * thread before it releases the camera, so no buffer is still being read when the camera goes
 * away.
 */
package com.lanberix.streamline.co.ui.ocr;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a camera, shows its preview on a surface and passes the preview frames to a detector,
 * one at a time on a background thread (a frame that comes while the detector is busy replaces
 * the waiting one). Unlike the play-services CameraSource, the flash and focus modes are chosen
 * when building, and the zoom can be changed while running.
 */
public class CameraSource {

    private static final Logger log = LoggerFactory.getLogger(CameraSource.class);

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Guards camera, processingThread and frameProcessor across start, stop, release and doZoom.
     */
    private final Object cameraLock = new Object();

    private Context context;
    private Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    /**
     * Only targets: createCamera picks the supported size and fps range nearest to these.
     */
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String flashMode;
    private String focusMode;

    private Camera camera;
    /**
     * Set by createCamera, so it is null before the first start; the frame builder,
     * createPreviewBuffer and the preview view read it after start.
     */
    private Size previewSize;
    /** Frame rotation, one of Frame.ROTATION_0 .. ROTATION_270. */
    private int rotation;

    private Thread processingThread;
    /**
     * Volatile because the preview callback reads it without taking cameraLock, while start and
     * stop set it under that lock.
     */
    private volatile FrameProcessor frameProcessor;

    private CameraSource() {
    }

    /**
     * Opens the camera and starts the preview and the frame detection. Calling it on a running
     * source does nothing.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            // The preview starts before frameProcessor is set; frames that arrive in between find
            // it null, and the callback gives their buffers straight back.
            camera = createCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

            frameProcessor = new FrameProcessor();
            processingThread = new Thread(frameProcessor, "ocr-frames");
            processingThread.start();
        }
        return this;
    }

    /**
     * Stops the preview and the detection and frees the camera; start may be called again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (frameProcessor != null) {
                // Wakes the thread; the join below then waits for any receiveFrame still running
                // to end before the camera is released.
                frameProcessor.stop();
            }
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    // An interrupted join is only logged, and the thread reference is dropped
                    // anyway.
                    log.toTrace("Frame processing thread interrupted on release");
                }
                processingThread = null;
            }
            // With this null, late callbacks return their buffers to the camera instead of queuing
            // them.
            frameProcessor = null;
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    log.toError(e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the source and releases the detector with it.
     */
    public void release() {
        synchronized (cameraLock) {
            // stop takes cameraLock again, which is allowed because Java monitors are reentrant.
            stop();
            if (detector != null) {
                detector.release();
            }
        }
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Multiplies the current zoom by scale (a pinch factor: above 1 zooms in, below 1 out) and
     * returns the zoom index set, or 0 when no camera is open or it cannot zoom.
     */
    public int doZoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return 0;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                log.toTrace("Zoom is not supported on this device");
                return 0;
            }
            int maxZoom = parameters.getMaxZoom();
            // Zoom indices run from 0 to maxZoom. currentZoom is made one-based so that
            // multiplying a zero index by scale can still move it. For example, with maxZoom 30
            // and index 4, currentZoom is 5: scale 1.2 gives 5 + 1.2 * 3 = 8.6, which rounds to 9,
            // so the index is 8. Scale 0.5 gives 2.5, which rounds to 3, so the index is 2. The
            // result is then clamped to 0..maxZoom.
            int currentZoom = parameters.getZoom() + 1;
            float newZoom = scale > 1 ? currentZoom + scale * (maxZoom / 10f) : currentZoom * scale;
            int zoom = Math.round(newZoom) - 1;
            zoom = Math.max(0, Math.min(zoom, maxZoom));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            return zoom;
        }
    }

    private Camera createCamera() throws IOException {
        // getIdForFacing returns the first camera with the wanted facing, or -1 when there is
        // none.
        int cameraId = getIdForFacing(facing);
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera");
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
        // Null when the size list is missing or empty; the camera just opened is released before
        // the throw so it is not left held.
        if (size == null) {
            camera.release();
            throw new IOException("Could not find suitable preview size");
        }
        previewSize = new Size(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        // NV21 must match the format given to Frame.Builder and the format used to size the
        // buffers.
        parameters.setPreviewFormat(ImageFormat.NV21);

        int[] fpsRange = selectFpsRange(parameters.getSupportedPreviewFpsRange());
        // With no range list, the camera keeps its own default frame rate.
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        // Fills the rotation field that the processor thread stamps on each Frame; the rotation it
        // writes into parameters takes effect only through setParameters below.
        setRotation(camera, parameters, cameraId);

        if (focusMode != null) {
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            } else {
                log.toTrace("Focus mode " + focusMode + " is not supported on this device");
            }
        }
        if (flashMode != null) {
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            } else {
                log.toTrace("Flash mode " + flashMode + " is not supported on this device");
            }
        }
        // Focus and flash modes the device does not support are only logged, and the camera keeps
        // its defaults for them.
        camera.setParameters(parameters);

        // Two buffers: the camera fills one while the detector reads the other.
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // A local copy of the volatile field, so the null check and the call use the same
                // processor even if stop clears the field in between.
                FrameProcessor processor = frameProcessor;
                if (processor != null) {
                    processor.setNextFrame(data, camera);
                } else {
                    // With callback buffers the camera delivers frames only while a buffer is
                    // queued, so a frame nobody takes must have its buffer returned, or the
                    // preview frames would stop.
                    camera.addCallbackBuffer(data);
                }
            }
        });
        // Must run after previewSize is set, because createPreviewBuffer sizes the buffer from it.
        camera.addCallbackBuffer(createPreviewBuffer());
        camera.addCallbackBuffer(createPreviewBuffer());
        return camera;
    }

    private static int getIdForFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            // Only the first matching camera is ever used; a later camera with the same facing is
            // never chosen.
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** The supported size closest to the requested one. */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // For the default request of 1024x768, 1280x720 scores 256 + 48 = 304 and 800x600
            // scores 224 + 168 = 392, so 1280x720 wins. On a tie the earlier size stays, because
            // the test is a strict less-than.
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < minDiff) {
                best = size;
                minDiff = diff;
            }
        }
        return best;
    }

    /** The supported range (in fps * 1000) closest to the requested frame rate. */
    private int[] selectFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // For 30 fps the target is 30000: [30000,30000] scores 0, [24000,30000] scores 6000, and
        // [15000,30000] scores 15000.
        int desired = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                best = range;
                minDiff = diff;
            }
        }
        return best;
    }

    /** Turns the preview to the display's orientation and keeps the frame rotation for the detector. */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera's image is mirrored, so its angles are added and the display angle is
            // reversed. For example, orientation 270 with the display at ROTATION_0 gives an angle
            // of 270, a display angle of 90, and rotation 3.
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // mirrored
        } else {
            // For example, a back camera with orientation 90 and the display at ROTATION_90 gives
            // (90 - 90 + 360) % 360 = 0, so the frames need no rotation.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // The angle is always a multiple of 90 between 0 and 270, so this gives 0..3, the range of
        // the Frame.ROTATION_* values.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    private byte[] createPreviewBuffer() {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = (long) previewSize.getHeight() * previewSize.getWidth() * bitsPerPixel;
        // NV21 uses 12 bits per pixel, so 1280x720 gives 11,059,200 bits, which is 1,382,400
        // bytes, and one byte more makes 1,382,401.
        return new byte[(int) Math.ceil(sizeInBits / 8.0d) + 1];
    }

    /**
     * Hands the latest preview frame to the detector. Runs until stop is called.
     */
    private class FrameProcessor implements Runnable {
        private final Object lock = new Object();
        /**
         * Set to false only by stop, which ends run at its next check even when a frame is still
         * pending.
         */
        private boolean active = true;
        private byte[] pendingData;
        private Camera pendingCamera;
        /**
         * Counts from 0 for each processor, so frame ids start again after every start.
         */
        private int frameId = 0;

        void stop() {
            synchronized (lock) {
                active = false;
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                if (pendingData != null) {
                    // The frame not taken yet is dropped; its buffer goes back to the camera.
                    pendingCamera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                pendingCamera = camera;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera frameCamera;
                Frame frame;
                synchronized (lock) {
                    // The wait sits in a loop so that a wake-up with neither a new frame nor a
                    // stop just waits again.
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread just as stop does.
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    data = pendingData;
                    frameCamera = pendingCamera;
                    // Clearing the pending slot first means setNextFrame cannot hand this buffer
                    // back to the camera while the detector reads it.
                    pendingData = null;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(System.currentTimeMillis())
                            .setRotation(rotation)
                            .build();
                }
                try {
                    // Runs outside the lock, so the camera callback can queue the next frame while
                    // the detector works.
                    detector.receiveFrame(frame);
                } catch (Throwable t) {
                    // Any Throwable is caught, so one failed frame does not end the thread.
                    log.toError(t);
                } finally {
                    // In finally, so the buffer always goes back to the camera that filled it,
                    // even when detection fails.
                    frameCamera.addCallbackBuffer(data);
                }
            }
        }
    }

    public static class Builder {
        /**
         * The setters write straight into this instance, and build returns this same object each
         * time.
         */
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        public Builder setFacing(int facing) {
            // Only the two facing constants are accepted; any other value is rejected here rather
            // than at start.
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            cameraSource.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters.FLASH_MODE_* value, or null to keep the camera's default. */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        /** A Camera.Parameters.FOCUS_MODE_* value, or null to keep the camera's default. */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
