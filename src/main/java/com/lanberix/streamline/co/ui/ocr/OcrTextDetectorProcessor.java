package com.lanberix.streamline.co.ui.ocr;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

/**
 * Receives detected text blocks and adds them to the overlay as TextOcrGraphics. Unlike the
 * barcode processor, it reports nothing by itself: a text block is returned when the user taps
 * its graphic (OCRDialog.onTap).
 */
public class OcrTextDetectorProcessor implements Detector.Processor<TextBlock> {
    private final GraphicOverlay<GraphicOverlay.Graphic> mGraphicOverlay;

    OcrTextDetectorProcessor(GraphicOverlay<GraphicOverlay.Graphic> ocrGraphicOverlay, OCRDialog.SingleDetectionListener listener) {
        // The listener is not called per frame here (see the class comment).
        mGraphicOverlay = ocrGraphicOverlay;
    }

    /**
     * Redraws the overlay with the text blocks of the latest frame.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        mGraphicOverlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            if (item != null && item.getValue() != null) {
                mGraphicOverlay.add(new TextOcrGraphic(mGraphicOverlay, item));
            }
        }
    }

    @Override
    public void release() {
        mGraphicOverlay.clear();
    }
}
