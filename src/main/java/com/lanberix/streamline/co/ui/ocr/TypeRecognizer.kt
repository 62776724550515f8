/*
 * Lists the two recognition modes: plain text and barcode.
 */
package com.lanberix.streamline.co.ui.ocr

enum class TypeRecognizer {
	TEXT, BARCODE
}
