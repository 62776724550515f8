package com.lanberix.streamline.ui.activity.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Barcode scanner: shows the camera preview and decodes its frames with ZXing until a code is
 * found. The result Intent carries the text under {@link #SCAN_RESULT}, its format under
 * {@link #SCAN_RESULT_FORMAT}, and echoes the caller's {@link #CALL_BACK_KEY} extra. When the
 * camera permission is refused the activity ends with {@link #RESULT_CAMERA_PERMISSION_DENIED}.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    public static final String CALL_BACK_KEY = "call_back_key";
    public static final int RESULT_CAMERA_PERMISSION_DENIED = 2254784;

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private final Logger log = LoggerFactory.getLogger(CaptureActivity.class);
    private final MultiFormatReader reader = new MultiFormatReader();

    private SurfaceView surfaceView;
    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private volatile boolean decoding;
    private volatile boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        decodeThread = new HandlerThread("barcode_decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        if (surfaceView.getHolder().getSurface().isValid()) {
            startCamera(surfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        stopCamera();
        if (decodeThread != null) {
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CAMERA_PERMISSION_DENIED, makeResultIntent());
            finish();
        }
        // When granted, onResume runs again and opens the camera.
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (decodeHandler != null) {
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    private void startCamera(SurfaceHolder holder) {
        if (camera != null) return;
        try {
            camera = Camera.open();
            if (camera == null) {
                log.toError("No back-facing camera");
                setResult(RESULT_CANCELED, makeResultIntent());
                finish();
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            log.toError(e);
            stopCamera();
            setResult(RESULT_CANCELED, makeResultIntent());
            finish();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // One frame at a time is decoded; frames arriving meanwhile are dropped.
        if (decoding || finished || decodeHandler == null) return;
        final Camera.Size size = cam.getParameters().getPreviewSize();
        decoding = true;
        decodeHandler.post(() -> {
            try {
                Result result = decode(data, size.width, size.height);
                if (result != null) {
                    runOnUiThread(() -> onDecoded(result));
                }
            } finally {
                decoding = false;
            }
        });
    }

    private Result decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void onDecoded(Result result) {
        if (finished) return;
        finished = true;
        Intent intent = makeResultIntent();
        intent.putExtra(SCAN_RESULT, result.getText());
        intent.putExtra(SCAN_RESULT_FORMAT, result.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private Intent makeResultIntent() {
        Intent intent = new Intent();
        Intent launch = getIntent();
        if (launch != null && launch.hasExtra(CALL_BACK_KEY)) {
            intent.putExtra(CALL_BACK_KEY, launch.getStringExtra(CALL_BACK_KEY));
        }
        return intent;
    }
}
