package com.lanberix.streamline.co.ui.ocr;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * A very simple Processor which receives detected Barcodes and adds them to the overlay
 * as BarcodeOcrGraphics.
 */
public class OcrBarcodeDetectorProcessor implements Detector.Processor<Barcode> {
    private final GraphicOverlay<GraphicOverlay.Graphic> mGraphicOverlay;
    private final OCRDialog.SingleDetectionListener mListener;

    OcrBarcodeDetectorProcessor(GraphicOverlay<GraphicOverlay.Graphic> ocrGraphicOverlay, OCRDialog.SingleDetectionListener listener) {
        mGraphicOverlay = ocrGraphicOverlay;
        mListener = listener;
    }

    /**
     * Called by the detector to deliver detection results. Redraws the overlay and
     * reports each detected barcode value to the listener.
     */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        // Cleared first, so the overlay shows only the barcodes of the latest frame.
        mGraphicOverlay.clear();
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        for (int i = 0; i < barcodes.size(); ++i) {
            Barcode barcode = barcodes.valueAt(i);
            BarcodeOcrGraphic graphic = new BarcodeOcrGraphic(mGraphicOverlay, barcode);
            mGraphicOverlay.add(graphic);
            // Called once per barcode, so a frame holding several barcodes gives several
            // callbacks.
            if(null!=mListener)
                mListener.onDetected(barcode.displayValue);
        }
    }

    /**
     * Frees the resources associated with this detection processor.
     */
    @Override
    public void release() {
        // Only clears the overlay; the listener is kept.
        mGraphicOverlay.clear();
    }
}
