// Stand-in for otaliastudios CameraView 1.x's com.otaliastudios.cameraview.CameraView (the 1.x API
// is served by no registry here; only 2.x is). There is no camera device here: the view shows a
// plain preview; capturePicture hands back a JPEG of a plain image (size by the picture size
// selector, quality by setJpegQuality); a video capture writes a Motion-JPEG AVI file of that
// plain image lasting as long as the recording. Callbacks arrive on the main thread.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {

    private static final String TAG = "CameraView";
    /** The sizes the stand-in camera offers for pictures. */
    private static final List<Size> PICTURE_SIZES = Arrays.asList(
            new Size(640, 480), new Size(1280, 960), new Size(1600, 1200), new Size(1920, 1440));
    private static final Size DEFAULT_PICTURE_SIZE = new Size(1280, 960);
    private static final Size VIDEO_SIZE = new Size(640, 480);
    private static final int VIDEO_FPS = 5;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private SessionType sessionType = SessionType.PICTURE;
    private Flash flash = Flash.OFF;
    private int jpegQuality = 100;
    private SizeSelector pictureSizeSelector;
    private boolean playSounds = true;
    private boolean started;
    private File videoFile;
    private long videoStart;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    /**
     * The mapping is only stored and no touch is read, so no gesture here ever fires its action,
     * unlike CameraView, which runs the mapped action when that touch gesture happens.
     */
    public void mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = Math.max(0, Math.min(100, jpegQuality));
    }

    public void setPictureSize(SizeSelector selector) {
        this.pictureSizeSelector = selector;
    }

    /**
     * Stored only: no sound is played at capture, unlike CameraView, which plays camera sounds
     * while this is true.
     */
    public void setPlaySounds(boolean playSounds) {
        this.playSounds = playSounds;
    }

    public Flash getFlash() {
        return flash;
    }

    /**
     * Only the field changes, since no flash exists, unlike CameraView, which applies the mode to
     * the camera.
     */
    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        CameraLogger.log(CameraLogger.LEVEL_INFO, TAG, "start: camera opened", null);
        final CameraOptions options = new CameraOptions();
        ui.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onCameraOpened(options);
                    // A fixed 0 is sent once per start, unlike CameraView, which reports the
                    // device orientation each time it changes.
                    listener.onOrientationChanged(0);
                }
            }
        });
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        CameraLogger.log(CameraLogger.LEVEL_INFO, TAG, "stop: camera closed", null);
        ui.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onCameraClosed();
                }
            }
        });
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    /**
     * The choice is made among four fixed sizes, unlike CameraView, which takes the sizes its
     * camera device reports.
     */
    private Size pictureSize() {
        if (pictureSizeSelector == null) {
            return DEFAULT_PICTURE_SIZE;
        }
        List<Size> allowed = pictureSizeSelector.select(new ArrayList<>(PICTURE_SIZES));
        if (allowed == null || allowed.isEmpty()) {
            return PICTURE_SIZES.get(0);
        }
        Size biggest = allowed.get(0);
        for (Size size : allowed) {
            if (size.compareTo(biggest) > 0) {
                biggest = size;
            }
        }
        return biggest;
    }

    /** A plain image: a grey vertical gradient. */
    private static byte[] plainJpeg(Size size, int quality) {
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, size.getHeight(), Color.LTGRAY, Color.GRAY, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, size.getWidth(), size.getHeight(), paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    public void capturePicture() {
        final Size size = pictureSize();
        final int quality = jpegQuality;
        CameraLogger.log(CameraLogger.LEVEL_INFO, TAG, "capturePicture: " + size, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] jpeg = plainJpeg(size, quality);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CameraListener listener : listeners) {
                            listener.onPictureTaken(jpeg);
                        }
                    }
                });
            }
        }, "CameraView-picture").start();
    }

    public void startCapturingVideo(File file) {
        videoFile = file;
        videoStart = SystemClock.elapsedRealtime();
        CameraLogger.log(CameraLogger.LEVEL_INFO, TAG, "startCapturingVideo: " + file, null);
    }

    public void stopCapturingVideo() {
        final File file = videoFile;
        if (file == null) {
            return;
        }
        videoFile = null;
        long millis = SystemClock.elapsedRealtime() - videoStart;
        // The frame count is the elapsed time at 5 frames per second, at least 1 and at most 300:
        // 2500 ms gives 12 frames, while ten minutes still gives 300, so a long capture yields a
        // one-minute file, unlike a real recording, which lasts as long as the camera recorded.
        final int frames = (int) Math.max(1, Math.min(VIDEO_FPS * 60, millis * VIDEO_FPS / 1000));
        CameraLogger.log(CameraLogger.LEVEL_INFO, TAG, "stopCapturingVideo: " + frames + " frames", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    writeMjpegAvi(file, plainJpeg(VIDEO_SIZE, 80), VIDEO_SIZE, frames, VIDEO_FPS);
                } catch (IOException e) {
                    CameraLogger.log(CameraLogger.LEVEL_ERROR, TAG, "stopCapturingVideo: " + e.getMessage(), e);
                    return;
                }
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CameraListener listener : listeners) {
                            listener.onVideoTaken(file);
                        }
                    }
                });
            }
        }, "CameraView-video").start();
    }

    /** A RIFF AVI file with one Motion-JPEG video stream repeating the frame. */
    private static void writeMjpegAvi(File file, byte[] frame, Size size, int frames, int fps) throws IOException {
        int framePadded = frame.length + (frame.length & 1);
        int moviSize = 4 + frames * (8 + framePadded);
        int idxSize = frames * 16;
        int hdrlSize = 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));
        Le out = new Le();
        out.fourcc("RIFF").i32(4 + (8 + hdrlSize) + (8 + moviSize) + (8 + idxSize)).fourcc("AVI ");
        out.fourcc("LIST").i32(hdrlSize).fourcc("hdrl");
        out.fourcc("avih").i32(56)
                .i32(1000000 / fps).i32(framePadded * fps).i32(0).i32(0x10).i32(frames).i32(0).i32(1)
                .i32(framePadded).i32(size.getWidth()).i32(size.getHeight()).i32(0).i32(0).i32(0).i32(0);
        out.fourcc("LIST").i32(4 + (8 + 56) + (8 + 40)).fourcc("strl");
        out.fourcc("strh").i32(56).fourcc("vids").fourcc("MJPG").i32(0).i16(0).i16(0).i32(0).i32(1).i32(fps)
                .i32(0).i32(frames).i32(framePadded).i32(-1).i32(0)
                .i16(0).i16(0).i16(size.getWidth()).i16(size.getHeight());
        out.fourcc("strf").i32(40).i32(40).i32(size.getWidth()).i32(size.getHeight()).i16(1).i16(24)
                .fourcc("MJPG").i32(size.getWidth() * size.getHeight() * 3).i32(0).i32(0).i32(0).i32(0);
        out.fourcc("LIST").i32(moviSize).fourcc("movi");
        for (int i = 0; i < frames; i++) {
            out.fourcc("00dc").i32(frame.length).bytes(frame);
            if ((frame.length & 1) == 1) {
                out.bytes(new byte[]{0});
            }
        }
        out.fourcc("idx1").i32(idxSize);
        int offset = 4;
        for (int i = 0; i < frames; i++) {
            out.fourcc("00dc").i32(0x10).i32(offset).i32(frame.length);
            offset += 8 + framePadded;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
    }

    /** Little-endian writer. */
    private static final class Le extends ByteArrayOutputStream {
        Le fourcc(String code) {
            for (int i = 0; i < 4; i++) {
                write(code.charAt(i));
            }
            return this;
        }

        Le i32(int v) {
            write(v);
            write(v >>> 8);
            write(v >>> 16);
            write(v >>> 24);
            return this;
        }

        Le i16(int v) {
            write(v);
            write(v >>> 8);
            return this;
        }

        Le bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
