/*
 * Runs a full-screen camera dialog that sends preview frames to either a barcode detector or a
 * text recognizer, chosen by the type given at construction, and draws each detection on an
 * overlay. It hands one string back to the registered ResultListener, or null when the user backs
 * out or setup fails. onCreateView builds the camera source and onViewCreated then starts the
 * preview. The torch button releases the source and rebuilds it with the flash mode flipped.
 * Detector processors receive dismissWithResult as their detection callback, a confirmed single
 * tap on an overlay graphic also ends in dismissWithResult, and a finished pinch zooms the camera.
 */
package com.lanberix.streamline.co.ui.ocr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;

import java.io.IOException;

/**
 * Full screen dialog that detects text or barcodes with the rear facing camera.
 * During detection overlay graphics are drawn to indicate the position, size and
 * contents of each detected item; tapping one returns its value.
 */
public class OCRDialog extends BaseDialogFragment {

    static final Logger log = LoggerFactory.getLogger(OCRDialog.class);

    /**
     * Picks the detector, the title and hint strings, and the branch onTap takes.
     */
    private final TypeRecognizer type;
    /**
     * In this class this only controls whether the tap hint message is visible.
     */
    private final boolean multipleSelection;

    /**
     * May stay null; dismissWithResult then only dismisses the dialog.
     */
    private ResultListener resultListener;

    /**
     * Request code handed to the Play services error dialog in onResume.
     */
    private static final int RC_HANDLE_GMS = 9001;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleGestureDetector;
    private CameraSourcePreview preview;
    private GraphicOverlay<GraphicOverlay.Graphic> graphicOverlay;
    /**
     * Set to null after the preview fails to start, so zoom, torch and restart all check for null
     * first.
     */
    CameraSource cameraSource;
    /**
     * Its tag holds the drawable id currently shown, which the click handler reads to decide
     * whether the flash is on.
     */
    ImageView torchButton;

    private TextView message;
    private TextView title;
    public OCRDialog(TypeRecognizer type,boolean multipleSelection) {
        super(OCRDialog.class);
        this.type = type;
        this.multipleSelection = multipleSelection;
    }
    /**
     * Defaults to text recognition with the tap hint shown.
     */
    public OCRDialog(){
        super(OCRDialog.class);
        this.type = TypeRecognizer.TEXT;
        this.multipleSelection = true;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android requires window features to be requested before content is added, so this must
        // happen here, before the fragment sets the dialog's view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // The window exists by onStart, so the size and the transparent background are applied
            // here rather than at creation.
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Returning true for back consumes the key, so the default cancel does not run and the
            // listener still receives null.
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    log.toInfo("Back button click");
                    dismissWithNullResult();
                    return true;
                }
                return false;
            });
        }
    }

    protected void dismissWithNullResult() {
        dismissWithResult(null);
    }
    /**
     * Dismisses first and then notifies the listener; a null result means cancelled or failed.
     */
    protected void dismissWithResult(String result){
        dismiss();
        if(null != resultListener)
            resultListener.onResult(result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title and hint use the barcode strings only for BARCODE; every other type gets the
        // text strings.
        View view = inflater.inflate(R.layout.ocr_dialog, null);
        title = view.findViewById(R.id.title);
        title.setText(type.equals(TypeRecognizer.BARCODE)?R.string.read_barcode:R.string.read_text);
        message = view.findViewById(R.id.message);
        message.setText(type.equals(TypeRecognizer.BARCODE)?R.string.tap_to_select_recognised_barcode:R.string.tap_to_select_recognised_text);
        message.setVisibility(multipleSelection?View.VISIBLE:View.GONE);

        preview = view.findViewById(R.id.preview);
        // graphicOverlay must be assigned before createCameraSource, because getDetector passes it
        // to the processor.
        graphicOverlay = view.findViewById(R.id.graphicOverlay);
        torchButton = view.findViewById(R.id.torch);
        ClickListener listener = new ClickListener();
        view.findViewById(R.id.back).setOnClickListener(listener);
        torchButton.setOnClickListener(listener);
        createCameraSource(true, false);
        gestureDetector = new GestureDetector(getActivity(), new CaptureGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        view.findViewById(R.id.tapArea).setOnTouchListener(new TouchListener());
        return view;
    }

    void createCameraSource(boolean autoFocus, boolean useFlash) {
        try {
            Detector<?> detector = getDetector();
            // A detector that is not operational is only logged; the source is still built with
            // it.
            if (!detector.isOperational())
                log.toError("Detector dependencies are not yet available");

            // Requests a 1280x1024 preview at 2 frames per second; the flash and focus modes
            // follow the two flags.
            cameraSource = new CameraSource.Builder(getActivity(),detector)
                    // back facing camera
                    .setFacing(0)
                    .setRequestedPreviewSize(1280, 1024)
                    .setRequestedFps(2.0f)
                    .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                    .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                    .build();
        }catch (Exception e){
            // Any failure while building the detector or source closes the dialog with a null
            // result.
            log.toError(e);
            dismissWithNullResult();
        }
    }

    /**
     * The processor draws detections on the overlay and reports values through dismissWithResult,
     * which matches SingleDetectionListener's single String parameter.
     */
    private Detector<?> getDetector() {
        Detector<?> detector;
        if(type.equals(TypeRecognizer.BARCODE)){
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getActivity()).build();
            barcodeDetector.setProcessor(new OcrBarcodeDetectorProcessor(graphicOverlay,this::dismissWithResult));
            detector = barcodeDetector;
        }else {
            TextRecognizer textRecognizer = new TextRecognizer.Builder(getActivity()).build();
            textRecognizer.setProcessor(new OcrTextDetectorProcessor(graphicOverlay, this::dismissWithResult));
            detector = textRecognizer;
        }
        return detector;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (preview != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Release is posted to the main looper, so it runs after the current message finishes
            // rather than inside onDestroyView.
            handler.post(() -> preview.release());
        }
    }

    @Override
    public View getFocusedView() {
        return getView();
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the preview once the view from onCreateView, with its preview and overlay,
        // exists.
        startCameraSource();
    }

    void startCameraSource() {
        try {
            if (cameraSource != null) {
                try {
                    preview.start(cameraSource, graphicOverlay);
                } catch (IOException e) {
                    // An IOException from the preview releases the source and nulls it, leaving
                    // the dialog open with no camera; any other exception dismisses with null.
                    log.toError("Unable to start camera source");
                    log.toError(e);
                    cameraSource.release();
                    cameraSource = null;
                }
            }
        }catch (Exception ex){
            log.toError(ex);
            dismissWithNullResult();
        }
    }

    @Override
    protected void injectDependencies() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // check that the device has play services available.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(getActivity());
        if(code!= ConnectionResult.SUCCESS){
            Dialog dlg = api.getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
            dlg.show();
            log.toError("Google play services unavailable");
            Handler handle = new Handler();
            handle.postDelayed(this::dismissWithNullResult,200);
        }
    }

    /**
     * Finds the overlay graphic under the raw screen coordinates and returns true when it carried
     * a text block or barcode. For example, a tapped TextOcrGraphic whose block value is null logs
     * and still returns true. Any other type returns false.
     */
    boolean onTap(float rawX, float rawY) {
        boolean retVal = false;
        GraphicOverlay.Graphic graphic = graphicOverlay.getGraphicAtLocation(rawX, rawY);
        if(type.equals(TypeRecognizer.TEXT)){
            TextBlock text = null;
            if (graphic instanceof TextOcrGraphic) {
                text = ((TextOcrGraphic)graphic).getTextBlock();
                // A missing listener takes the same logging branch as missing data, so no result
                // is delivered then.
                if (text != null && text.getValue() != null && null != resultListener) {
                    dismissWithResult(text.getValue());
                } else {
                    log.toError("text data is null");
                }
            } else {
                log.toError("no text detected");
            }
            retVal = text != null ? true : false;

        }else if (type.equals(TypeRecognizer.BARCODE)){
            Barcode barcode = null;
            if (graphic instanceof BarcodeOcrGraphic) {
                barcode = ((BarcodeOcrGraphic)graphic).getBarcode();
                if (barcode != null && barcode.displayValue != null && null != resultListener) {
                    dismissWithResult(barcode.displayValue);
                } else {
                    log.toError("barcode data is null");
                }
            } else {
                log.toError("no barcode detected");
            }
            retVal = barcode != null ? true : false;

        }
        return retVal;
    }

    /**
     * Showing is posted to the UI thread, under the fragment tag "ocr".
     */
    public void show(Activity activity){
        activity.runOnUiThread(() -> dialogProvider.show(this,"ocr"));
    }

    /**
     * Callback type the detector processors accept; dismissWithResult fits it.
     */
    public interface SingleDetectionListener {
        void onDetected(String result);
    }

    /**
     * Passes single taps to onTap, which returns the value of the tapped
     * text block or barcode.
     */
    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector only follows a gesture whose down event was accepted, so returning
            // true here is what lets single taps be confirmed.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // When no item was tapped, this falls back to the default handling.
            return OCRDialog.this.onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false means the detector never treats a step as handled and keeps
            // accumulating, so the factor read in onScaleEnd covers the whole pinch since
            // onScaleBegin.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once, when the pinch ends, and is skipped when no camera source
            // exists.
            if (cameraSource != null)
                cameraSource.doZoom(detector.getScaleFactor());
        }
    }

    final class ClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            switch (id){
                case R.id.back:
                    log.toInfo("Action bar back button click");
                    dismissWithNullResult();
                    break;
                // A flash change needs a new source, so the current one is released and rebuilt
                // with autofocus. For example, the first press (tag null) turns the flash on and
                // shows the off icon; a press while the tag is that off icon rebuilds without
                // flash and restores the flashlight icon.
                case R.id.torch:
                    log.toInfo("Torch toggled");
                    if(cameraSource != null)
                        cameraSource.release();
                    int imageId;
                    Integer tag = (Integer)torchButton.getTag();
                    boolean shouldTurnOnFlash = false;
                    if(tag==null || tag==R.drawable.ic_flashlight_white_24dp) {
                        imageId = R.drawable.ic_flashlight_off_white_24dp;
                        shouldTurnOnFlash = true;
                    }else {
                        imageId = R.drawable.ic_flashlight_white_24dp;
                    }
                    createCameraSource(true,shouldTurnOnFlash);

                    torchButton.setImageResource(imageId);
                    torchButton.setTag(imageId);
                    torchButton.invalidate();
                    startCameraSource();
                    break;
            }
        }
    }

    final class TouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Both results are taken before combining, so each detector sees every event; a
            // short-circuit || would skip the gesture detector whenever scaling returns true.
            boolean b = scaleGestureDetector.onTouchEvent(e);
            boolean c = gestureDetector.onTouchEvent(e);
            return b || c;
        }

    }

    /*
     * Callback for the result of a camera permission request.
     */

    public interface OCRPermissionsListener {

        void onPermissionsDenied();
        void onPermissionsGranted();
    }
    public interface ResultListener{
        /**
         * Receives the selected string, or null when the dialog closed without one.
         */
        void onResult(String result);
    }
}
