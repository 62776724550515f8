/*
 * Selects read-only rows or rows that show selection checkboxes.
 */
package com.lanberix.streamline.co.ui.fragments.rtl;

public enum ReferenceToListMode {
    VIEW,
    EDIT
}
