/*
 * Reuses DateTimeDialogFragment unchanged, except that getDialogType reports DialogType.TIME.
 */
package com.lanberix.streamline.ui.dialog;

public class TimeDialogFragment extends DateTimeDialogFragment {

    @Override
    protected DialogType getDialogType() {
        return DialogType.TIME;
    }

}
