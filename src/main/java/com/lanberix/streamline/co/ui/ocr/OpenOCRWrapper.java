/*
 * Declares the host operations for OCR: checking and requesting camera permission, counting
 * cameras and reporting a count error, and opening or showing the dialog with a result listener.
 */
package com.lanberix.streamline.co.ui.ocr;

public interface OpenOCRWrapper {
    void openOCRDialog(OCRDialog.ResultListener resultListener, TypeRecognizer type, boolean multipleSelection);

    void requestCameraPermission(OCRDialog.OCRPermissionsListener permissionsListener);

    boolean cameraPermissionGranted();

    int getCamerasCount();

    void showCamerasCountError();

    void showOCRDialog(OCRDialog.ResultListener resultListener, TypeRecognizer type, boolean multipleSelection);
}
