/*
 * Declares PDF export of an Event and its file name. Conversion can fail with an IOException, a
 * lack of free space, or the PDF library's DocumentException.
 */
package com.lanberix.streamline.core.controller;

import com.itextpdf.text.DocumentException;
import com.lanberix.streamline.core.model.Event;

import java.io.IOException;

public interface PDFProvider {

    final String CONFIG_ALLOW_EXPORT_TO_PDF = "settingAllowExportToPDF";

    void convertToPDF(Event event) throws IOException, StorageManager.NotEnoughFreeSpaceException, DocumentException;
    String getFileName(Event event);

}
