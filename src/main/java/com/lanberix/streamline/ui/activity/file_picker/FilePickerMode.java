/*
 * Picker states: NAVIGATE browses with single-file confirm; MULTI_PICK shows checkboxes.
 */
package com.lanberix.streamline.ui.activity.file_picker;

public enum FilePickerMode {
    NAVIGATE, MULTI_PICK
}
